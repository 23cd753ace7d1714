class ShipConfig {
    public int index;
    public float posX;
    public float posY;
    public float posZ;
    public float velX;
    public float velY;
    public float velZ;
    public byte[] data;
    public int count;
    public boolean visible;

    /**
     * A new config starts visible with a count of zero.
     */
    public ShipConfig(TrackView track) {
        count = 0;
        visible = true;
    }
}
