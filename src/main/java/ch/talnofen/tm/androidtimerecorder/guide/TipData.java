package ch.talnofen.tm.androidtimerecorder.guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@code pointerPosition} is the position of the whole bubble.
 * <p>
 * <ul>
 * <li>{@link #PPOS_TOP_CENTER} = Top</li>
 * <li>{@link #PPOS_TOP_RIGHT} = Top Right</li>
 * <li>{@link #PPOS_RIGHT_TOP} = Right Top</li>
 * <li>{@link #PPOS_RIGHT_CENTER} = Right</li>
 * <li>{@link #PPOS_RIGHT_BOTTOM} = Right Bottom</li>
 * <li>{@link #PPOS_BOTTOM_RIGHT} = Bottom Right</li>
 * <li>{@link #PPOS_BOTTOM_CENTER} = Bottom</li>
 * <li>{@link #PPOS_BOTTOM_LEFT} = Bottom Left</li>
 * <li>{@link #PPOS_LEFT_BOTTOM} = Left Bottom</li>
 * <li>{@link #PPOS_LEFT_CENTER} = Left</li>
 * <li>{@link #PPOS_LEFT_TOP} = Left Top</li>
 * <li>{@link #PPOS_TOP_LEFT} = Top Left</li>
 * <li>{@link #PPOS_NONE} = None</li>
 * </ul>
 */
public class TipData implements Parcelable {

    public static int PPOS_TOP_LEFT = 0;
    public static int PPOS_TOP_CENTER = 1;
    public static int PPOS_TOP_RIGHT = 2;
    public static int PPOS_BOTTOM_LEFT = 3;
    public static int PPOS_BOTTOM_CENTER = 4;
    public static int PPOS_BOTTOM_RIGHT = 5;
    public static int PPOS_LEFT_TOP = 6;
    public static int PPOS_LEFT_CENTER = 7;
    public static int PPOS_LEFT_BOTTOM = 8;
    public static int PPOS_RIGHT_TOP = 9;
    public static int PPOS_RIGHT_CENTER = 10;
    public static int PPOS_RIGHT_BOTTOM = 11;

    /**
     * Outside the pointer range 0 to 11, so it can mark a bubble with no pointer.
     */
    public static int PPOS_NONE = 12;
    /**
     * A click on the Record-Button dismisses the tip.
     */
    public static int TIP_ACTION_CLICK_RECORD_BUTTON = 1;
    /**
     * A click on the Project-Menu dismisses the tip.
     */
    public static int TIP_ACTION_CLICK_PROJECT_MENU = 2;
    /**
     * A click on the "Plus" button dismisses the tip.
     */
    public static int TIP_ACTION_CLICK_PLUS_BUTTON = 0;

    /**
     * Rebuilds TipData through the Parcel constructor, which must read fields in write order.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TipData createFromParcel(Parcel in) {
            return new TipData(in);
        }

        public TipData[] newArray(int size) {
            return new TipData[size];
        }
    };
    /**
     * Could be either left + width (Landscape) or top + height (Portrait). (Not "Left" to not confuse it with {@link #PPOS_LEFT_CENTER}
     * etc.)
     */
    private float pointerX;
    /**
     * Could be either top + height (Landscape) or left + width (Portrait). (Not "Top" to not confuse it with {@link #PPOS_TOP_CENTER}
     * etc.)
     */
    private float pointerY;
    private String text;
    private int pointerPosition;
    private int pointerLength;
    /**
     * Used to identifying where the user clicked.
     */
    private float hotSpotLeft;
    private float hotSpotRight;
    private float hotSpotTop;
    private float hotSpotBottom;
    /**
     * If you have for example three parts, on the top screen area, which should let the tip dismiss if the user clicks there, then set
     * this to the same value (e.g. "A" for all the parts).
     */
    private String stateKey;

    /**
     * Reads in exactly the order writeToParcel writes: four hotspot floats, pointer X and Y,
     * position, length, text, stateKey. A change to either method must be mirrored in the other,
     * or every field after the change is misread.
     */
    public TipData(Parcel in) {
        this.hotSpotLeft = in.readFloat();
        this.hotSpotRight = in.readFloat();
        this.hotSpotTop = in.readFloat();
        this.hotSpotBottom = in.readFloat();
        this.pointerX = in.readFloat();
        this.pointerY = in.readFloat();
        this.pointerPosition = in.readInt();
        this.pointerLength = in.readInt();
        // text and stateKey may be null; a null string is written and read back as null.
        this.text = in.readString();
        this.stateKey = in.readString();
    }

    /**
     * Parameter order differs from the parcel order: pointer X, Y, text, position, length, then
     * hotspot left, right, top, bottom, stateKey. For example, (10f, 20f, "Tap", PPOS_TOP_CENTER,
     * 30, 0f, 100f, 0f, 50f, "A") gives a top-centered bubble with a 30-long pointer and a 100 by
     * 50 hotspot in state group "A".
     */
    public TipData(float x, float y, String text, int pos, int length, float hotSpotLeft, float hotSpotRight, float hotSpotTop,
                   float hotSpotBottom, String stateKey) {
        this.hotSpotLeft = hotSpotLeft;
        this.hotSpotRight = hotSpotRight;
        this.hotSpotTop = hotSpotTop;
        this.hotSpotBottom = hotSpotBottom;
        this.pointerX = x;
        this.pointerY = y;
        this.pointerPosition = pos;
        this.pointerLength = length;
        this.text = text;
        this.stateKey = stateKey;
    }

    public float getPointerX() {
        return pointerX;
    }

    public float getPointerY() {
        return pointerY;
    }

    public String getText() {
        return text;
    }

    /**
     * Expected to be one of the PPOS constants; other values are stored unchanged.
     */
    public int getPointerPosition() {
        return pointerPosition;
    }

    public void setPointerX(float pointerX) {
        this.pointerX = pointerX;
    }

    public void setPointerY(float pointerY) {
        this.pointerY = pointerY;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPointerPosition(int pointerPosition) {
        this.pointerPosition = pointerPosition;
    }

    public int getPointerLength() {
        return pointerLength;
    }

    public void setPointerLength(int pointerLength) {
        this.pointerLength = pointerLength;
    }

    public float getHotSpotLeft() {
        return hotSpotLeft;
    }

    public void setHotSpotLeft(float hotSpotLeft) {
        this.hotSpotLeft = hotSpotLeft;
    }

    public float getHotSpotRight() {
        return hotSpotRight;
    }

    public void setHotSpotRight(float hotSpotRight) {
        this.hotSpotRight = hotSpotRight;
    }

    public float getHotSpotTop() {
        return hotSpotTop;
    }

    public void setHotSpotTop(float hotSpotTop) {
        this.hotSpotTop = hotSpotTop;
    }

    public float getHotSpotBottom() {
        return hotSpotBottom;
    }

    public void setHotSpotBottom(float hotSpotBottom) {
        this.hotSpotBottom = hotSpotBottom;
    }

    public String getStateKey() {
        return stateKey;
    }

    public void setStateKey(String stateKey) {
        this.stateKey = stateKey;
    }

    /**
     * 0 because the parcel carries only floats, ints and strings, with no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Must keep the same field order as the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.hotSpotLeft);
        dest.writeFloat(this.hotSpotRight);
        dest.writeFloat(this.hotSpotTop);
        dest.writeFloat(this.hotSpotBottom);
        dest.writeFloat(this.pointerX);
        dest.writeFloat(this.pointerY);
        dest.writeInt(this.pointerPosition);
        dest.writeInt(this.pointerLength);
        dest.writeString(this.text);
        dest.writeString(this.stateKey);
    }
}
