public final class Actor {
    public int posX;
    public int posY;
    public int posZ;
    public int mode;
    public int type;
    public int flags;
    public int animSpeedFrame;
    public int zOrder;
    public int linkId;
    public int state;
    public int subState;
    public int timer;
    public int health;
    public static int[] sharedValues = {0, 0};
    public static Actor bossActor;
    public static Actor coinSprite;
    public static Actor keySprite;
    public static Actor rightPart;
    public static Actor focus;
    public static Actor chaser;
    public static Actor controllerActor;
    public static boolean sharedFlag;
    public int variant;
    public int phase;
    public int dir;
    public int prevDirection;
    public int direction;
    public int frame;
    public int heading;
    public int travelDistance;
    public int height;
    public int baseHeight;
    public int layer;
    /**
     * Two rows of seven. Rows are chosen by frame or fixed at row 1, and columns by a
     * caller-supplied index that must be 0..6. Row 1 starts negative and includes 0.
     */
    public static final short[][] SPEED_TABLE = {{2500, 2800, 3100, 3500, 3900, 4400, 4400},
            {-2200, 0, 1000, 1500, 2200, 3300, 3800}};
    public static final short[][] RATE_TABLE = {{180, 180, 180, 175, 115, 85, 40}, {-196, 0, 213, 201, 120, 90, 42}};
    public Sprite sprite;
    public int animIndex;
    public int animFrame;
    public int animTick;
    public int[] bounds;
    public int[] data;
    public Actor parent;
    public static Actor focusSprite;
    public static Actor targetActor;
    public static boolean eventFlag;
    public static boolean extraFlag;
    public static int sharedCounter;

    private void applyData(int[] data) {
        switch (type) {
            case 7:
                // Keeps the caller's array rather than copying it, and needs at least 5 elements.
                // A negative data[0] sets flags bit 0.
                this.data = data;
                flags |= 0x40000000;
                this.zOrder = 5;
                linkId = -1;
                setAnimIndex(this.data[4]);
                timer = 2;
                if (this.data[0] < 0) {
                    flags |= 1;
                }
                mode = 1;
                state = 4;
                return;
            case 8:
                // A 14-element input is cut to its first three values; any other length keeps the
                // caller's array.
                if (data.length == 14) {
                    this.data = new int[3];
                    System.arraycopy(data, 0, this.data, 0, 3);
                } else {
                    this.data = data;
                }
                setAnimIndex(data[0]);
                flags |= 0xc0000000;
                this.zOrder = 5;
                mode = 1;
                return;
            case 9:
                state = 0;
                subState = 0;
                // Null data leaves only state and subState reset.
                if (data != null) {
                    setAnimIndex(data[0]);
                    flags |= data[1];
                    // 1000 is a marker, not a mode: it sets subState 1 and flag 0x2000000 and
                    // keeps the constructor's mode.
                    if (data[2] == 1000) {
                        subState = 1;
                        flags |= 0x2000000;
                        return;
                    }
                    mode = data[2];
                    return;
                }
                break;
            case 14:
                setAnimIndex(126);
                state = 0;
                this.data = new int[6];
                // flags is assigned outright here, discarding earlier bits.
                flags = -1040187392;
                this.data[0] = -1;
                health = 1;
                // Counted as an enemy while a script is loading, otherwise as an item.
                if (GameCanvas.loadingScript) {
                    GameCanvas.enemyCount++;
                    return;
                }
                GameCanvas.itemCount2++;
                return;
            case 17:
                this.data = new int[4];
                this.data[0] = data[0];
                // With a non-negative random value, data[1] lies in 128..255, data[2] in
                // -1279..-1024 and data[3] in 1..3.
                this.data[1] = 128 + GameCanvas.nextRandom() % 128;
                this.data[2] = -(1024 + GameCanvas.nextRandom() % 256);
                this.data[3] = 1 + GameCanvas.nextRandom() % 3;
                this.zOrder = 5;
                mode = 2;
                return;
            case 23:
                this.data = new int[1];
                flags |= 0x82000000;
                this.zOrder = 5;
                setAnimIndex(8 + data[2]);
                sprite.fillBounds(bounds, animIndex, animFrame, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                mode = 1;
                return;
            case 25:
                this.data = new int[8];
                this.data[0] = data[0] << 8;
                this.data[1] = data[1] << 8;
                animSpeedFrame = data[2];
                this.data[3] = data[3];
                this.data[4] = data[4];
                this.data[5] = data[5];
                this.data[6] = 1;
                this.data[7] = data[6];
                state = 0;
                setAnimIndex(0);
                mode = 1;
                return;
            case 28:
                this.data = new int[19];
                // Input longer than 19 elements overruns the copy.
                for (int i = 0; i < data.length; i++) {
                    this.data[i] = data[i];
                }
                flags |= 0x40000000;
                this.zOrder = 5;
                setAnimIndex(this.data[4]);
                if (this.data[0] < 0) {
                    flags |= 1;
                }
                mode = 2;
                timer = 1;
                return;
            case 56:
                this.data = new int[3];
                for (int i = 0; i < 3; i++) {
                    this.data[i] = data[i];
                }
                animSpeedFrame = data[3];
                flags = -1040187392;
                if (data[4] == 1) {
                    flags |= 1;
                }
                if (this.data[2] == 0) {
                    setAnimIndex(132);
                    return;
                }
                setAnimIndex(133);
                return;
            case 100:
                flags = -1069547520;
                this.data = new int[37];
                mode = 2;
                frame = 0;
                setAnimIndex(0);
                updateBounds();
                height = layer;
                // Integer scaling: a baseHeight of 50 gives 40.
                travelDistance = baseHeight * 4 / 5;
                return;
            case 122:
                // Types 122 and 133 fall through into the shared 101 setup; only the assignments
                // above differ between the three.
                setSpeed(2800);
                chaser = this;
                health = 100;
                // falls through
            case 133:
                if (type == 133) {
                    focus = this;
                }
                // falls through
            case 101:
                variant = data[2];
                mode = 1;
                flags = 4194304;
                this.data = new int[4];
                this.data[0] = data[0];
                this.data[1] = data[1];
                this.data[3] = data[3];
                animSpeedFrame = data[4];
                // frame picks the SPEED_TABLE row used below: row 0 for type 133, row 1 for 101
                // and 122.
                if (type == 133) {
                    phase = 6;
                    flags |= 0x40000000;
                    frame = 0;
                } else {
                    frame = 1;
                }
                setAnimIndex(variant * 16);
                updateBounds();
                height = layer;
                travelDistance = baseHeight * 4 / 5;
                setDirection(data[0]);
                updateFrame();
                clearState();
                // Type 122 keeps the 2800 it set before falling through, so it never reads the
                // table.
                if (type != 122) {
                    setSpeed(SPEED_TABLE[frame][data[1]]);
                }
                // dir and prevDirection are the neighbours of data[0] on a 16-step ring, wrapping
                // through the mask: data[0]=0 gives dir 1 and prevDirection 15, and data[0]=15
                // gives dir 0 and prevDirection 14.
                dir = data[0] + 1 & 0xf;
                prevDirection = data[0] + 15 & 0xf;
                direction = data[0];
                return;
            case 102:
            case 105:
            case 110:
            case 111:
            case 112:
            case 116:
            case 124:
                // Types 111, 116 and 124 run in mode 3 with flag 0x800000. The other types use
                // mode 1.
                if (type != 111 && type != 116 && type != 124) {
                    mode = 1;
                } else {
                    mode = 3;
                    flags |= 0x800000;
                    if (type == 111) {
                        animSpeedFrame = data[2];
                    }
                }
                this.data = new int[2];
                this.data[0] = data[0];
                this.data[1] = data[1];
                if (data[0] == 1) {
                    flags |= 1;
                }
                setAnimIndex(data[1]);
                // The flip test and the animation above used the original data[0] before type 112
                // overwrites it with data[2].
                if (type == 112) {
                    this.data[0] = data[2];
                } else if (type == 116) {
                    timer = 20;
                }
                state = 0;
                return;
            case 103:
                flags |= 0x40000000;
                variant = data[0];
                this.data = new int[8];
                // Exactly 8 values are copied, so shorter input throws.
                System.arraycopy(data, 0, this.data, 0, 8);
                return;
            case 104:
                mode = 3;
                bossActor = this;
                health = 90;
                sprite.setPlayMode(0);
                setState(0);
                return;
            case 106:
                mode = 2;
                // Null data leaves this.data unchanged.
                if (data != null) {
                    this.data = new int[2];
                    this.data[0] = data[0];
                    this.data[1] = data[1];
                }
                state = 0;
                return;
            case 107:
                mode = 2;
                controllerActor = this;
                flags |= 0x40000000;
                setAnimIndex(5);
                return;
            case 108:
                flags |= 0x40000000;
                state = data[0];
                this.data = new int[2];
                this.data[0] = data[1];
                this.data[1] = data[2];
                return;
            case 109:
                variant = data[0];
                this.data = new int[2];
                this.data[0] = data[1];
                this.data[1] = data[2];
                return;
            case 113:
            case 114:
                this.data = new int[1];
                this.data[0] = data[0];
                return;
            case 115:
                if (data != null) {
                    variant = data[1];
                    if (data[1] == 1) {
                        setAnimIndex(data[0] + 16);
                        return;
                    }
                }
                break;
            case 117:
                if (data[0] == 1) {
                    flags |= 1;
                    return;
                }
                break;
            case 118:
            case 121:
                this.data = new int[2];
                this.data[0] = data[0];
                this.data[1] = data[1];
                return;
            case 119:
                flags |= 0x40000000;
                this.data = new int[3];
                this.data[0] = data[0];
                this.data[1] = data[1];
                this.data[2] = data[2];
                return;
            case 120:
                mode = 2;
                direction = data[0];
                setDirection(data[0]);
                setSpeed(SPEED_TABLE[1][data[1]]);
                this.data = new int[1];
                this.data[0] = data[2];
                return;
            case 123:
                flags = -1069547520;
                this.data = new int[37];
                mode = 2;
                setAnimIndex(0);
                updateBounds();
                height = layer;
                travelDistance = baseHeight * 4 / 5;
                clearState();
                return;
            case 125:
                mode = 3;
                flags |= 0x40800002;
                state = 0;
                coinSprite = this;
                // Both helpers are built with posX >> 8 so the constructor's << 8 gives back this
                // actor's position. They run their own type 129 setup and register with GameCanvas
                // before this actor does, because this actor is only added after applyData
                // returns.
                keySprite = new Actor(129, 26, posX >> 8, posY >> 8, null);
                rightPart = new Actor(129, 26, posX >> 8, posY >> 8, null);
                sharedValues[0] = 0;
                sharedValues[1] = 28;
                return;
            case 126:
                flags |= 0x40000000;
                // chaser and targetActor must already be set when a type 126 actor is made.
                heading = chaser.heading;
                this.data = new int[4];
                this.data[0] = targetActor.posX;
                this.data[1] = targetActor.posY;
                this.data[2] = chaser.posX;
                this.data[3] = chaser.posY;
                setAnimIndex(38);
                return;
            case 127:
                mode = 2;
                timer = 10;
                setAnimIndex(3);
                return;
            case 128:
                this.data = new int[4];
                this.data[0] = data[0];
                this.data[1] = data[1];
                this.data[2] = data[2];
                this.data[3] = data[3];
                return;
            case 129:
                mode = 2;
                flags |= 0x40000000;
                setAnimIndex(4);
                setState(0);
                return;
            case 130:
                setAnimIndex(1);
                return;
            case 131:
                setAnimIndex(0);
                setSpeed(SPEED_TABLE[1][data[0]]);
                return;
            case 132:
                flags = -1073741824;
                setAnimIndex(47);
                break;
            case 1025:
                this.data = new int[5];
                // Input 0 and 1 are tile offsets from the position, turned into an absolute
                // fixed-point target. The bounds then run from the position to that target.
                this.data[0] = posX + (data[0] << 8);
                this.data[1] = posY + (data[1] << 8);
                subState = 0;
                this.data[2] = data[2];
                this.data[3] = data[3];
                this.data[4] = data[4];
                // A mode of 2 is stored as 1 plus flag 0x100000.
                if (this.data[4] == 2) {
                    this.data[4] = 1;
                    flags |= 0x100000;
                }
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = this.data[0];
                bounds[3] = this.data[1];
                return;
            case 1026:
                this.data = new int[6];
                // Input slot 4 is skipped. Input slot 5 goes into data[4] and data[5] starts at 1.
                this.data[0] = posX + (data[0] << 8);
                this.data[1] = posY + (data[1] << 8);
                subState = 0;
                this.data[2] = data[2];
                this.data[3] = data[3];
                this.data[5] = 1;
                this.data[4] = data[5];
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = this.data[0];
                bounds[3] = this.data[1];
                return;
            case 1030:
                {
                    // Replaces the sprite made by the constructor.
                    sprite = createAnimation(data[0]);
                    int staticFrame = 0;
                    // When both data[1] and data[2] are negative, animation data[3] at frame
                    // data[4] is used. Otherwise a fixed index and frame are used with animTick
                    // -1, which picks the bounds call below.
                    if (data[1] < 0 && data[2] < 0) {
                        setAnimIndex(data[3]);
                        animFrame = data[4];
                        // Bit 0 of data[5] clear marks the frame as static. Bit 1 sets flags bit 0
                        // and bit 2 sets flags bit 1.
                        if ((data[5] & 1) == 0) {
                            flags |= 0x20000000;
                            staticFrame = 1;
                        }
                    } else {
                        animIndex = data[1];
                        animFrame = data[2];
                        animTick = -1;
                        staticFrame = 1;
                    }
                    if ((data[5] & 2) != 0) {
                        flags |= 1;
                    }
                    if ((data[5] & 4) != 0) {
                        flags |= 2;
                    }
                    subState = data[6];
                    // A static actor in display mode 0 gets mode -1. Every other case gets mode 0.
                    if (staticFrame != 0 && GameCanvas.displayMode == 0) {
                        mode = -1;
                    } else {
                        mode = 0;
                    }
                    flags |= 0x20;
                    if (animTick >= 0) {
                        sprite.fillBounds(bounds, animIndex, animFrame, 0, 0, flags, 0, 0);
                    } else if (animIndex >= 0) {
                        sprite.fillBounds(bounds, animIndex, 0, 0);
                    } else if (animFrame >= 0) {
                        sprite.fillBounds(bounds, animFrame, 0, 0, flags, 0, 0);
                    }
                    scaleBoundingBox();
                    return;
                }
            case 1040:
                this.data = new int[3];
                this.data[0] = data[1];
                this.data[1] = data[2];
                // Masking writes back into the caller's array.
                data[0] &= 0xffff;
                subState = lookupIndex(data[0] & 0xffff);
                // A lookup result of 0 returns early and leaves mode and the animation as the
                // constructor set them. Any other result is 1-based and becomes 0-based below.
                if (subState == 0) {
                    return;
                }
                subState--;
                state = 0;
                if (subState == 5) {
                    setAnimIndex(1);
                } else {
                    setAnimIndex(0);
                }
                mode = 1;
                sprite.fillBounds(bounds, animIndex, animFrame, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                return;
            case 1042:
                initData(data);
                setAnimIndex(state + 0);
                mode = 2;
                // 1024 is 4 tiles in fixed point. The top edge is raised a further data[6] tiles,
                // so data[6]=3 adds 768.
                bounds[0] = posX - 1024;
                bounds[1] = posY - 1024 - (this.data[6] << 8);
                bounds[2] = posX + 1024;
                bounds[3] = posY + 1024;
                return;
            case 1044:
                this.data = new int[9];
                animSpeedFrame = data[0];
                this.data[0] = data[1];
                // Kinds 0 and 3 take the stage's sprite set and the others take sprite 12. Input
                // slot 4 is skipped, so data[3] stays 0.
                if (this.data[0] != 0 && this.data[0] != 3) {
                    sprite = createAnimation(12);
                } else {
                    sprite = createAnimation(GameCanvas.getSpriteSetId());
                }
                this.data[1] = data[2];
                this.data[2] = data[3];
                this.data[4] = data[5];
                this.data[5] = -1;
                this.data[6] = data[7];
                this.data[7] = data[8];
                state = 1;
                if (this.data[0] == 0) {
                    setAnimIndex(7);
                } else if (this.data[0] == 2) {
                    setAnimIndex(7);
                } else if (this.data[0] == 1) {
                    setAnimIndex(6);
                } else if (this.data[0] == 3) {
                    setAnimIndex(12);
                }
                mode = 1;
                sprite.fillBounds(bounds, animIndex, animFrame, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                return;
            case 1045:
                animSpeedFrame = data[0];
                state = data[1];
                this.data = new int[1];
                if (state == 0) {
                    setAnimIndex(3);
                } else if (state == 4) {
                    setAnimIndex(5);
                }
                sprite.fillBounds(bounds, animIndex, animFrame, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                mode = 1;
                // Category types other than 0 and 1 set flag 0x2000000, health 30 and data[0] -1.
                if (GameCanvas.categoryType != 0 && GameCanvas.categoryType != 1) {
                    flags |= 0x2000000;
                    health = 30;
                    this.data[0] = -1;
                    return;
                }
                break;
            case 1046:
                state = 0;
                setAnimIndex(11);
                sprite.fillBounds(bounds, animIndex, animFrame, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                mode = 1;
                return;
            case 1050:
                mode = 1;
                if (data[0] < 3) {
                    setAnimIndex(10);
                } else {
                    setAnimIndex(11);
                }
                sprite.fillBounds(bounds, animIndex, animFrame, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                return;
            case 1053:
                initData(data);
                switch (state) {
                    case 0:
                        subState = this.data[2];
                        break;
                    case 1:
                        subState = 0;
                        break;
                    case 2:
                        subState = this.data[3];
                        break;
                    case 3:
                        subState = 0;
                        break;
                    default:
                        break;
                }
                setAnimIndex(state + 0 + 4);
                mode = 1;
                bounds[0] = posX - 1024;
                bounds[1] = posY - 1024;
                bounds[2] = posX + 4096;
                bounds[3] = posY + 4096 + (this.data[6] << 8);
                return;
            case 1076:
                animSpeedFrame = GameCanvas.stageId;
                setAnimIndex(0);
                this.data = new int[2];
                health = 0;
                timer = -1;
                mode = 3;
                sprite.fillBounds(bounds, animIndex, animFrame, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                return;
            case 1079:
                {
                    initData(data);
                    // this.data is replaced after initData(), and only input slots 0 to 6 are
                    // copied; slots 7 to 11 hold the digits.
                    this.data = new int[12];
                    System.arraycopy(data, 0, this.data, 0, 7);
                    setAnimIndex(state + 0 + 8);
                    mode = 1;
                    bounds[0] = bounds[2] = posX;
                    bounds[1] = posY - 2048;
                    bounds[3] = posY + 1024;
                    // Splits the value into five decimal digits, widening the bounds for each non-zero one
                    int value = data[6];
                    int divisor = 10000;
                    for (int digit = 0; digit < 5; digit++) {
                        this.data[7 + digit] = value / divisor;
                        value -= this.data[7 + digit] * divisor;
                        if (this.data[7 + digit] > 0) {
                            bounds[2] += 12288;
                        }
                        divisor /= 10;
                    }
                    break;
                }
            case 1081:
                setAnimIndex(20);
                animSpeedFrame = data[1];
                mode = 1;
                bounds[0] = posX - 4096;
                bounds[1] = posY - 4096;
                bounds[2] = posX + 4096;
                bounds[3] = posY + 4096;
                return;
            case 1082:
                this.data = new int[3];
                this.data[0] = data[0];
                this.data[1] = data[1];
                this.data[2] = data[7];
                if ((data[2] & 2) != 0) {
                    flags |= 1;
                }
                if ((data[2] & 4) != 0) {
                    flags |= 2;
                }
                mode = 1;
                flags |= 0x20;
                setAnimIndex(this.data[0]);
                // A fresh array replaces the constructor's bounds. Its values are scaled by
                // scaleBoundingBox like sprite offsets.
                bounds = new int[4];
                bounds[0] = data[3] << 8;
                bounds[1] = data[4] << 8;
                bounds[2] = data[5] << 8;
                bounds[3] = data[6] << 8;
                scaleBoundingBox();
                return;
            case 1083:
                // Corners 0 and 1 stay zero, so after scaling the box starts at the actor's
                // position.
                bounds = new int[4];
                bounds[2] = data[0] << 8;
                bounds[3] = data[1] << 8;
                scaleBoundingBox();
                this.data = new int[2];
                this.data[0] = data[2];
                this.data[1] = this.data[0];
                return;
            case 1084:
                animSpeedFrame = data[2];
                setAnimIndex(data[0]);
                this.data = new int[1];
                this.data[0] = data[1];
                return;
            case 1085:
                setAnimIndex(data[0]);
                mode = 3;
                return;
            case 17420:
                animSpeedFrame = data[0];
                health = data[9] / 1000;
                this.data = new int[14];
                // Input element 0 becomes animSpeedFrame and the rest shift down one slot, so
                // input longer than 15 elements overruns the 14-slot array.
                for (int i = 1; i < data.length; i++) {
                    this.data[i - 1] = data[i];
                }
                // Packed field: an input of 12345 splits into 12 in data[9] and 345 in data[10].
                this.data[9] = this.data[8] / 1000;
                this.data[10] = this.data[8] % 1000;
                // The remainder is taken before data[5] is divided, because the division
                // overwrites the packed value.
                this.data[11] = this.data[5] % 1000;
                this.data[5] /= 1000;
                this.data[13] = 0;
                state = 1;
                setAnimIndex(0);
                mode = 1;
                sprite.fillBounds(bounds, animIndex, animFrame, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                return;
            case 17421:
                animSpeedFrame = data[0];
                this.data = new int[14];
                for (int i = 1; i < data.length; i++) {
                    this.data[i - 1] = data[i];
                }
                this.data[10] = 0;
                this.data[9] = this.data[8] / 1000;
                this.data[10] = this.data[8] % 1000;
                health = this.data[9];
                state = 1;
                mode = 1;
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX;
                bounds[3] = posY;
                return;
            case 18954:
                this.data = new int[37];
                mode = 2;
                flags = -1040187392;
                return;
            case 19211:
                mode = 1;
                if (GameCanvas.loadingScript) {
                    GameCanvas.enemyCount++;
                } else {
                    GameCanvas.itemCount2++;
                }
                this.data = new int[35];
                // The mask also changes the caller's array. Bit 0 goes into flags, bit 1 into
                // data[11], the tens digit into data[28], and the hundreds and above into
                // lookupIndex. For 1253 that gives flag bit 0 set, data[11] 0, data[28] 5 and
                // lookupIndex(12).
                data[4] &= 0xffff;
                this.data[5] = data[0] << 8;
                this.data[6] = data[1] << 8;
                this.data[7] = data[2];
                this.data[8] = data[3];
                this.data[11] = (data[4] >> 1) % 2;
                this.data[28] = data[4] / 10 % 10;
                this.data[30] = lookupIndex(data[4] / 100);
                this.data[12] = data[5];
                this.data[16] = data[5] * 3 + data[6];
                this.data[17] = 0;
                // A two-digit split: 345 gives 3 and 45.
                this.data[21] = data[7] / 100;
                this.data[22] = data[7] % 100;
                this.data[33] = -1;
                this.data[34] = -1;
                if (parent != null && parent.type == 17421) {
                    this.data[20] = 22528;
                    this.data[26] = -4096;
                } else if (this.data[12] == 2) {
                    this.data[20] = 40960;
                    this.data[26] = 1536;
                } else if (this.data[12] == 3) {
                    this.data[20] = 22528;
                    this.data[26] = -40960;
                } else if (this.data[12] == 5) {
                    this.data[20] = 25600;
                    this.data[26] = -2048;
                } else {
                    this.data[26] = -4096;
                    this.data[20] = 25600;
                }
                health = computeSpeed();
                // After the swap data[5] is never greater than data[6].
                if (this.data[5] > this.data[6]) {
                    int tmp = this.data[5];
                    this.data[5] = this.data[6];
                    this.data[6] = tmp;
                }
                // Assigning flags drops every earlier bit, so the bit 0 test has to follow it.
                flags = 33554432;
                if ((data[4] & 1) != 0) {
                    flags |= 1;
                }
                advance();
                setAnimIndex(0);
                state = 5;
                subState = 4;
                // Records posY as it stands after advance().
                this.data[15] = posY;
                return;
            case 19224:
                mode = 1;
                state = 1;
                this.data = new int[35];
                health = 600;
                this.data[32] = 0;
                this.data[33] = 1;
                this.data[34] = 0;
                this.data[30] = 0;
                this.data[31] = 0;
                advance();
                setAnimIndex(0);
                flags = 33554432;
                if (data[0] == 1) {
                    flags |= 1;
                }
                focusSprite = this;
                return;
            default:
                break;
        }
    }

    public Actor(int type, int spriteId, int x, int y, int[] data) {
        // Positions are kept with 8 fractional bits; a tile coordinate of 10 is stored as 2560.
        posX = x << 8;
        posY = y << 8;
        mode = GameCanvas.displayMode == 0 ? 1 : 2;
        this.type = type;
        sprite = createAnimation(spriteId);
        bounds = new int[4];
        // applyData runs before addActor, so the actor is registered fully set up.
        applyData(data);
        GameCanvas.addActor(this);
        // Default bounds are only computed when every corner is still zero after applyData, so the
        // types that fill or replace bounds keep their own box.
        if (sprite != null && bounds[0] == 0 && bounds[1] == 0 && bounds[2] == 0 && bounds[3] == 0) {
            computeDefaultBounds();
        }
    }

    // Converts the bounds from sprite units to world coordinates around the actor's position
    private void scaleBoundingBox() {
        if (bounds != null) {
            // Maps a sprite offset to world units by scaling 16/22 and adding the position; 44
            // gives 704 / 22 = 32. Integer division truncates toward zero, so small negative
            // offsets shrink toward the position.
            bounds[0] = (bounds[0] << 4) / 22 + posX;
            bounds[1] = (bounds[1] << 4) / 22 + posY;
            bounds[2] = (bounds[2] << 4) / 22 + posX;
            bounds[3] = (bounds[3] << 4) / 22 + posY;
        }
    }

    /**
     * This constructor skips applyData and addActor: the actor is not registered and bounds stays
     * null, which scaleBoundingBox tolerates.
     */
    public Actor(int spriteId, int x, int y, int mode) {
        posX = x << 8;
        posY = y << 8;
        this.mode = mode;
        type = 5;
        sprite = createAnimation(spriteId);
        animIndex = 0;
        animFrame = 0;
        animTick = 0;
        flags = 32;
    }
}
