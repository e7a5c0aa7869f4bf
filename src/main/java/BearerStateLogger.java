/*
 * Logs each bearer state change reported through the BearerControlListener callback by mapping the
 * integer state code to a readable name and writing one line with Log.logAlways.
 */
import com.siemens.icm.io.BearerControlListener;

public final class BearerStateLogger implements BearerControlListener {

    /**
     * {@inheritDoc}
     */
    public final void stateChanged(final int state) {
        final String stateval;
        switch (state) {
            case 1:
                stateval = "DOWN";
                break;
            case 4:
                stateval = "CLOSING";
                break;
            case 3:
                stateval = "UP";
                break;
            case 5:
                stateval = "LIMITED_UP";
                break;
            case 2:
                stateval = "CONNECTING";
                break;
            // Any code outside 1 to 5, such as 0 or 6, is logged as UNKNOWN.
            default:
                stateval = "UNKNOWN";
                break;
        }
        Log.logAlways(new StringBuffer("Bearer state changed to ").append(stateval).toString());
    }
}
