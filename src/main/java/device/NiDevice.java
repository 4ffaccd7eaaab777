package device;

import static org.bridj.Pointer.pointerToCString;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nicaiu.NicaiuLibrary;

import org.bridj.Pointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NiDevice {

    private final String name;
    /**
     * Names come back comma separated in a 60 byte buffer.
     */
    public static String[] getDeviceNames(){
        int stringSize = 60;
        Pointer<Byte> stringData = Pointer.allocateBytes(stringSize);
        NiDevice.CheckForError(NicaiuLibrary.DAQmxGetSysDevNames(stringData, stringSize));
        return stringData.getCString().split(",");
    }
    private static Logger logger = LoggerFactory.getLogger(NiDevice.class);

    //At the moment, only one timed task is possible.
    private Task.TimedTask timedTask = null;
    private List<Task> tasks = new CopyOnWriteArrayList<>();


    /**
     * Resets the device before any task is created; the self test result is only logged, never
     * checked.
     */
    public NiDevice(String name) {
        this.name = name;
        CheckForError(NicaiuLibrary.DAQmxResetDevice(pointerToCString(this.name)));
        int selfTestResult = NicaiuLibrary.DAQmxSelfTestDevice(pointerToCString(this.name));
        logger.info("selfTestREsult = "+selfTestResult);
    }


    /**
     * Starts a fresh timed task. If the current timed task is running, getTimedTask returns null
     * and the next line fails.
     */
    public AnalogOutputChannel.BufferedAnalogChannel createBufferedAnalogChannel(String chName){
        Task.TimedTask task = getTimedTask();
        this.tasks.add(task);
        AnalogOutputChannel.BufferedAnalogChannel channel = new AnalogOutputChannel.BufferedAnalogChannel(this.name + "/" + chName, task);
        task.addChannel(channel);
        return channel;
    }

    /**
     * Also takes a new timed task, so it never shares one with an earlier buffered channel.
     */
    public AnalogInputChannel createAnalogInput(String chName){
        Task.TimedTask task = getTimedTask();
        this.tasks.add(task);
        AnalogInputChannel channel = new AnalogInputChannel(this.name + "/" + chName, task);
        task.addChannel(channel);
        return channel;
    }

    /**
     * Returns null while the timed task is running; otherwise makes a new one and replaces the
     * field even if the old one exists.
     */
    private Task.TimedTask getTimedTask(){
        if (timedTask != null && timedTask.isRunning()){
            return null;
        }else {
            timedTask = new Task.TimedTask("TimedAnalogTask");
            return timedTask;
        }
    }

    /**
     * Each DC channel gets its own untimed task, named after the channel.
     */
    public AnalogOutputChannel.DCAnalogChannel createDCAnalogChannel(String chName){
        Task task = new Task("AnalogTask_"+chName);
        this.tasks.add(task);
        AnalogOutputChannel.DCAnalogChannel channel = new AnalogOutputChannel.DCAnalogChannel(this.name + "/" + chName, task);
        task.addChannel(channel);
        return channel;
    }

    public DigitalChannel.DigitalOutputChannel createDigitalOutput(String chPort, String chLines){
        // Colons in the line range become "to" in the task name, so "0:7" gives DOport0to7.
        Task task = new Task("DO" + chPort + chLines.replace(":", "to"));
        this.tasks.add(task);
        DigitalChannel.DigitalOutputChannel channel = new DigitalChannel.DigitalOutputChannel(this.name +"/"+chPort+"/"+chLines,task);
        task.addChannel(channel);
        return channel;
    }

    public DigitalChannel.DigitalInputChannel createDigitalInput(String chPort, String chLines){
        Task task = new Task("DI" + chPort + chLines.replace(":", "to"));
        this.tasks.add(task);
        DigitalChannel.DigitalInputChannel channel = new DigitalChannel.DigitalInputChannel(this.name + "/" + chPort + "/" + chLines, task);
        task.addChannel(channel);
        return channel;
    }

    /**
     * Tasks start in creation order; the first task with a channel not ready throws and later
     * tasks stay stopped.
     */
    public void start(){
        for (Task task:tasks) {
            task.start();
        }
    }

    public void stop() {
        for (Task task:tasks) {
            task.stop();
        }
    }

    public void clear() {
        // The copy-on-write list lets tasks be removed while iterating.
        for (Task task : tasks) {
            task.stop();
            task.clear();
            tasks.remove(task);
        }
    }

    /**
     * Any nonzero DAQmx code, warnings included, throws with the driver's extended message, cut to
     * 1024 bytes.
     */
    public static void CheckForError(int errorCode){
        //If there was an error
        if(errorCode!=0){
            int stringSize = 1024;
            Pointer<Byte> string = Pointer.allocateBytes(stringSize);
            NicaiuLibrary.DAQmxGetExtendedErrorInfo(string, stringSize);
            throw new RuntimeException(string.getCString());
        }
    }

    /**Generate an DAQmx specific Exception similar to all Exception*/
    public class DAQmxException extends Exception{
        private static final long serialVersionUID = -1478526516709356744L;

        /**
         * Constructs a new exception with {@code null} as its detail message.
         * The cause is not initialized, and may subsequently be initialized by
         * a call to {@link #initCause}.
         */
        public DAQmxException(){
            super();
        }

        /**
         * Constructs a new exception with the specified detail message.  The
         * cause is not initialized, and may subsequently be initialized by a
         * call to {@link #initCause}.
         *
         * @param message the detail message. The detail message is saved for
         *                later retrieval by the {@link #getMessage()} method.
         */
        public DAQmxException(String message) {
            super(message);
        }

        /**
         * Constructs a new exception with the specified cause and a
         * detail message of {@code (cause==null ? null : cause.toString())}
         * (which typically contains the class and detail message of {@code cause}).
         *
         * @param cause the cause (which is saved for later retrieval by the
         *              {@link #getCause()} method).  (A <tt>null</tt> value is
         *              permitted, and indicates that the cause is nonexistent or
         *              unknown.)
         */
        public DAQmxException(Throwable cause) {
            super(cause);
        }

        /**
         * Constructs a new exception with the specified detail message and
         * cause.  <p>Note that the detail message associated with
         * {@code cause} is <i>not</i> automatically incorporated into
         * this exception's detail message.
         *
         * @param message the detail message (which is saved for later retrieval
         *                by the {@link #getMessage()} method).
         * @param cause   the cause (which is saved for later retrieval by the
         *                {@link #getCause()} method).  (A <tt>null</tt> value is
         *                permitted, and indicates that the cause is nonexistent or
         *                unknown.)
         */
        public DAQmxException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Constructs a new exception with the specified detail message,
         * cause, suppression enabled or disabled, and writable stack
         * trace enabled or disabled.
         *
         * @param message            the detail message.
         * @param cause              the cause.  (A {@code null} value is permitted,
         *                           and indicates that the cause is nonexistent or unknown.)
         * @param enableSuppression  whether or not suppression is enabled
         *                           or disabled
         * @param writableStackTrace whether or not the stack trace should
         *                           be writable
         */
        public DAQmxException(String message, Throwable cause,
                              boolean enableSuppression,
                              boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }
}
