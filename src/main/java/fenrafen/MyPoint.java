package fenrafen;

import java.io.Serializable;

/**
 * A serializable x/y pair; android.graphics.Point cannot be serialized.
 */
public class MyPoint implements Serializable {
    /**
     * Fixed, because saved home pages contain MyPoint values.
     */
    private static final long serialVersionUID = 4211806378525094562L;
    public int x;
    public int y;

    public MyPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
