/**
 * ParsedMessage represents the data types which can be found within incoming messages,
 * which have already been parsed and prepared for specialized use.
 */
public final class ParsedMessage {
    /* The message type code. */
    public byte type;

    /* A numeric value. */
    public int value;

    /* An array of strings containing data. */
    public String[] strings;

    /* An array of short values. */
    public short[] shortValues;
}
