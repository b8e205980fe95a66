// Stand-in for the printing plugin's HTML render session: the job it renders for.
package printing;

public class Session {
    public final Job job;

    public Session(Job job) {
        this.job = job;
    }
}
