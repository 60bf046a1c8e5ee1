package timelog;

/**
 * Preference datasheet
 * keep program settings
 */
public final class Preference {
    /**
     * Which setter ran last decides the runtime type of value: String, Integer or Long. Each
     * getter casts to its own type, so reading with a different getter throws ClassCastException.
     */
    int     key;   // Config key
    int valueKind;  // Stored form of the value
    Object     value;       // Config value
    int recordId;   // Id of the record that stores it, 0 until stored
    /**
     * Every setter sets this flag, and nothing in this class clears it.
     */
    boolean dirty;		// Modification status

    //
    // Constructor for Preference class
    //
    public Preference() {
        key=0;
        valueKind=0;
        value=null;
        recordId=0;
        dirty=false;
    }
    //
    // Constructor for Preference class
    //
    public Preference(int key, int valueKind) {
        this.key=key;
        this.valueKind=valueKind;
        value=null;
        recordId=0;
        dirty=false;
    }
    //
    // getString : Retrieves current string setting
    //
    public final String getString() {
        // An unset value reads as an empty string here and as zero in the numeric getters.
        if (value==null) return "";
        return (String)value;
    }
    //
    // getInt : Retrieves current Int setting
    //
    public final int getInt() {
        if (value==null) return 0;
        return ((Integer)value).intValue();
    }
    //
    // getLong : Retrieves current Long setting
    //
    public final long getLong() {
        if (value==null) return 0;
        return ((Long)value).longValue();
    }
    //
    // setString : Sets new String setting
    //
    public final void setString(String val) {
        value=new String(val);
        dirty=true;
    }
    //
    // setInt : Sets new Int setting
    //
    public final void setInt(int val) {
        value=new Integer(val);
        dirty=true;
    }
    //
    // setLong : Sets new Long setting
    //
    public final void setLong(long val) {
        value=new Long(val);
        dirty=true;
    }
}
