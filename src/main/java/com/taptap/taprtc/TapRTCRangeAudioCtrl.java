package com.taptap.taprtc;

/**
 * Range audio of a room: who is heard (the team or the whole world), within what range, and from
 * where the user stands and faces.
 */
public interface TapRTCRangeAudioCtrl {
    enum RangeAudioMode {
        TEAM, WORLD
    }

    class Position {
        public final float x;
        public final float y;
        public final float z;

        public Position(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float[] toArray() {
            return new float[]{x, y, z};
        }
    }

    class Forward {
        public final Position axisForward;
        public final Position axisRight;
        public final Position axisUp;

        public Forward(Position axisForward, Position axisRight, Position axisUp) {
            this.axisForward = axisForward;
            this.axisRight = axisRight;
            this.axisUp = axisUp;
        }
    }

    boolean setRangeAudioMode(RangeAudioMode mode);

    RangeAudioMode getRangeAudioMode();

    boolean setRangeAudioTeam(TeamID teamID);

    TeamID getRangeAudioTeam();

    boolean updateAudioReceiverRange(int range);

    boolean updateSelfPosition(Position position, Forward forward);

    boolean enableSpatializer(boolean enable, boolean isMatchSpatalizerMic);

    boolean isEnableSpatializer();
}
