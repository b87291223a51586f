/**
 * Holds a hunter's pixel position and per-tick step, which GameCanvas sets from keys and applies
 * in paint.
 */
public class Hunter { 
    int x;
    int y;
    int dx;
    int dy;

    Hunter(int x, int y) { 
	this.x = x;
	this.y = y;
    }
}
