package fenrafen;

import java.io.Serializable;

/**
 * The favorites bar, stored as one file; apps is null until the first favorite is added.
 */
public class FavoritesSerializable implements Serializable {
    /**
     * Changing this makes the saved favorites file unreadable.
     */
    private static final long serialVersionUID = -1638524390181164527L;
    public FavoritesList apps;
}
