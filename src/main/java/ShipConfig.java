class ShipConfig {
    public int frameStep;
    public float posX;
    public float posY;
    public float posZ;
    public float velX;
    public float velY;
    public float velZ;
    public byte[] frameSequence;
    public int count;
    public boolean free;

    /**
     * A new config starts free with a count of zero.
     */
    public ShipConfig(TrackView track) {
        count = 0;
        free = true;
    }
}
