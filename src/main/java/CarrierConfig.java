/*
 * Maps an environment letter plus an IMSI prefix to a five-string carrier record, and picks the
 * record for the SIM now in the modem. The constructor fills a table with keys such as "Q.310410".
 * resolveCarrier builds the key from the first letter of the environment and the IMSI read through
 * ModemCommands, tries a six-digit and then a five-digit prefix, and falls back to the production
 * default. dispose drops the table, and after that every lookup returns the default.
 */
import java.util.Hashtable;

public final class CarrierConfig
{
    /**
     * Each key is an environment letter, a dot and a five- or six-digit IMSI prefix; the fourth
     * element of each value repeats the environment name ("DEV", "QA", "STG", "PRD").
     */
    Hashtable carriers;
    String[] defaultCarrier;
    
    public CarrierConfig()
    {
        this.carriers = new Hashtable(12);
        this.carriers.put("D.310410", new String[] { "192.168.20.23", "54320", "dynamic", "DEV", "US_ATT_GOLD" });
        this.carriers.put("D.310038", new String[] { "192.168.20.23", "54320", "dynamic", "DEV", "US_ATT_BLUE" });
        this.carriers.put("D.50501", new String[] { "203.0.113.204", "54320", "telstra.internet", "DEV", "AU_TELSTRA" });
        this.carriers.put("Q.310410", new String[] { "192.168.20.57", "54320", "dynamic", "QA", "US_ATT_GOLD" });
        this.carriers.put("Q.310038", new String[] { "192.168.20.57", "54320", "dynamic", "QA", "US_ATT_BLUE" });
        this.carriers.put("Q.50501", new String[] { "203.0.113.206", "54320", "telstra.internet", "QA", "AU_TELSTRA" });
        this.carriers.put("S.310410", new String[] { "192.168.20.21", "54320", "dynamic", "STG", "US_ATT_GOLD" });
        this.carriers.put("S.310038", new String[] { "192.168.20.21", "54320", "dynamic", "STG", "US_ATT_BLUE" });
        this.carriers.put("S.50501", new String[] { "203.0.113.199", "54320", "telstra.internet", "STG", "AU_TELSTRA" });
        // The default is the same array instance that is stored under "P.310410", so any miss
        // returns exactly that production record.
        this.defaultCarrier = new String[] { "192.168.2.208", "54320", "dynamic", "PRD", "US_ATT_GOLD" };
        this.carriers.put("P.310410", this.defaultCarrier);
        this.carriers.put("P.310038", new String[] { "192.168.2.208", "54320", "dynamic", "PRD", "US_ATT_BLUE" });
        this.carriers.put("P.50501", new String[] { "203.0.113.113", "54320", "telstra.internet", "PRD", "AU_TELSTRA" });
    }
    
    public final String[] resolveCarrier(final String environment)
    {
        final Hashtable carriers;
        // After dispose() the table is null, so the IMSI is not read and the default comes back at
        // once.
        if ((carriers = this.carriers) == null) {
            return this.defaultCarrier;
        }
        final String imsi = ModemCommands.getImsi();
        if (imsi != null && imsi.length() >= 6) {
            Log.logAlways(new StringBuffer("Resolving carrier for environment: ").append(environment).append(", IMSI: ").append(imsi).toString());
            char charAt;
            // A null or blank environment counts as production. Otherwise only the first letter
            // matters, so "qa" and "QA" both give 'Q', and an unknown letter such as 'X' matches
            // no key.
            if (StringUtil.hasText(environment)) {
                charAt = environment.toUpperCase().charAt(0);
            }
            else {
                charAt = 'P';
            }
            final String string = new StringBuffer(2).append(charAt).append('.').toString();
            String[] defaultCarrier;
            // The six-digit prefix is tried first and then five digits. For example, IMSI
            // "505019..." in production misses on "P.505019" and then matches "P.50501".
            if ((defaultCarrier = (String[])carriers.get(new StringBuffer(string).append(imsi.substring(0, 6)).toString())) == null) {
                if (Log.isWarnEnabled()) {
                    Log.warn(new StringBuffer("Could not resolve carrier for ").append(string).append(imsi.substring(0, 6)).toString(), null);
                }
                defaultCarrier = (String[])carriers.get(new StringBuffer(string).append(imsi.substring(0, 5)).toString());
            }
            if (defaultCarrier == null) {
                if (Log.isWarnEnabled()) {
                    Log.warn(new StringBuffer("Could not resolve carrier for ").append(string).append(imsi.substring(0, 5)).append(", return default carrier").toString(), null);
                }
                defaultCarrier = this.defaultCarrier;
            }
            return defaultCarrier;
        }
        // A null IMSI, or one shorter than six characters, skips the lookup entirely and yields
        // the default record.
        Log.error("Could not read IMSI from SIM!", null);
        return this.defaultCarrier;
    }
    
    public final void dispose()
    {
        this.carriers = null;
    }
}
