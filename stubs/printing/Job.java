// Stand-in for the printing plugin's print job: its id and the channel it reports on.
package printing;

public class Job {
    public final Channel channel;
    public final String id;

    public Job(Channel channel, String id) {
        this.channel = channel;
        this.id = id;
    }
}
