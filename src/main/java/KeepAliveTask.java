import java.util.TimerTask;

/** One-shot task that queues command 512 on the packet channel, if there is one. */
public final class KeepAliveTask extends TimerTask {
    
    public final void run() {
        if( PacketChannel.instance != null ) {
            PacketChannel.instance.queuePacket( PacketFactory.buildCommand( (short) 512 ) );
        }
        // cancel ends repeat runs; with no channel, nothing is ever sent.
        cancel(); // one-time execution
    }
}
