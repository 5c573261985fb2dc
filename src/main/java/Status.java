public final class Status {

public boolean valid;
public AudioClip link;
public boolean ready;
public boolean done;

} //class Status
