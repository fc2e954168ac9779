package values;

/** Base type of the values that app.model wraps. */
public abstract class Value {
}
