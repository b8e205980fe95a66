// Stand-in for the media library's merging media period: its child periods, the number still
// pending, the merged track groups and the listener told of progress.
package period;

import source.KeysetMaterial;

public class TaskGroup {
    public interface Listener {
        void onLoaded(TaskGroup group);

        void onComplete(TaskGroup group);
    }

    public final TaskRunner[] runners;
    public final Listener listener;
    public int pending;
    public KeysetMaterial trackGroups;

    public TaskGroup(Listener listener, TaskRunner... runners) {
        this.listener = listener;
        this.runners = runners;
        this.pending = runners.length;
    }
}
