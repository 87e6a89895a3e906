package fenrafen;

import java.util.ArrayList;

/**
 * The favorites in their bar order.
 */
public class FavoritesList extends ArrayList<FavoritesSerializableApp> {
    /**
     * Changing this makes previously saved favorites unreadable.
     */
    private static final long serialVersionUID = 6480917230516847245L;
}
