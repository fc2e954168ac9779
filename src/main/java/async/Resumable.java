package async;

/** Something a suspended computation resumes when it completes. */
public interface Resumable {
}
