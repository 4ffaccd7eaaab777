/*
 * Base for every channel: its device path and owning task; ready by default.
 */
package device;

public abstract class Channel {

    protected final String name;
    protected Task task;

    Channel(String name, Task task){
        this.name = name;
        this.task = task;
    }

    public boolean isReady(){
        return true;
    }

}
