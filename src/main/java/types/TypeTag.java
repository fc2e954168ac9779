package types;

/** Names a kind of value. */
public interface TypeTag {
}
