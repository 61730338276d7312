/**
 * Plain holder for a rectangle's position and size.
 */
class Rect {
    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

}
