/**
 * Holds a type, a short x and y position, an active flag and a frame.
 */
class Sprite {
    byte type = 0;
    short x = 0;
    short y = 0;
    boolean active = true;
    int frame = 0;

    public Sprite(byte type, short x, short y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

}
