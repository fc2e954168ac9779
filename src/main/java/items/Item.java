package items;

/** An entry of a list that the UI shows. */
public interface Item {
}
