/*
 * Keeps the game's shared state in static fields and runs several play modes from it.
 * persistRecords saves or loads that state as one 205-byte record in an RMS store. A rope of
 * points in segmentX/segmentY, held in fixed point with 8 fractional bits, is anchored by
 * updateCursor to the actor given to setTargets and spaced by propagateSegments; initSegments
 * reads that actor without a null check, so setTargets has to run first. The mode updates
 * (updateChase2, updateSlide, updateTreats, updateCatch) read keyState each frame, while drawRope,
 * drawDogTail and drawPowerBar paint onto graphics2, which must be set before they run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable
{
    static boolean paused = false;
    static boolean paused2;
    static boolean running3 = true;
    static boolean gameOver2;
    /**
     * Map tiles read by drawRope as tileData[x + y*mapWidth]; any nonzero tile under a rope point
     * gets marked in collisionGrid.
     */
    static byte[] tileData;
    static int mapWidth;
    static int mapHeight;
    static Image[] images2;
    /**
     * Screen-window grid, 12 cells wide, indexed x + y*12 relative to the camera tile; drawRope
     * writes 1 into it for rope points over nonzero tiles and does not clear it.
     */
    static byte[] collisionGrid;
    static Image backBuffer;
    static int cameraBaseZ;
    static boolean hasSavedDog;
    static int levelIndex;
    static boolean gameOver;
    static Sprite hudLeft;
    static Sprite altSprite;
    static int sceneTimer;
    static Sprite arrowLeft;
    static int flags;
    static int barMaxWidth;
    static int activeSlot;
    static int arrowIndex;
    static int dogTicks;
    static byte[] frameBuffer;
    static Sprite cursorA;
    static Sprite cursorB;
    static int comboCount;
    static int cursorStateB;
    static int cursorX;
    static boolean fadeInRequested;
    static int levelIndex2;
    static int checkpointLevel;
    static int hunger;
    static int alertCount;
    static String playerName;
    static int actionState;
    static boolean actionBusy;
    /**
     * 40 bytes each, saved at record offsets 103 and 143; both arrays must exist before a load, as
     * persistRecords writes into them.
     */
    static byte[] collected;
    static byte[] countMap;
    /**
     * Rope point coordinates in map pixels times 256; >>8 gives pixels and a further >>4 gives the
     * 16-pixel tile, e.g. 20480 >> 8 = 80 px, >> 4 = tile 5. Index 0 is the head and 11 the tail.
     */
    static int[] segmentX;
    static int[] segmentY;
    static int modeState;
    static Actor effectLayerA;
    static Actor effectLayerB;
    static int selectedIndex;
    static int pendingTarget;
    static int tailDelay;
    static boolean tailSide;
    static Sprite[] actors;
    static int[] actorStates;
    static int[] actorKinds;
    static int[] actorTimers;
    static int[] actorData;
    static byte[] tileMap;
    static int cameraX2;
    static int scrollY;
    static int jumpTarget;
    static int nearbyCount;
    static int damageValue;
    static int itemCountA;
    static int itemCountB;
    static int difficulty;
    static int itemCountD;
    static Actor dogSprite;
    static Actor avatar;
    static Actor effectActorE;
    static Actor avatar2;
    static Actor effectActorG;
    static Actor effectQ;
    static Actor bannerEntity;
    static Actor bannerAltEntity;
    static Actor auxActor;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static boolean frozen;
    static Graphics graphics2;
    /**
     * Per-key counters: the update methods treat a positive entry as held and a negative one as
     * released, e.g. updateSlide acts on keyState[5]==1 or a multiple of 6 while held, and only
     * while -keyState[5] is below 5 after release.
     */
    static byte[] keyState;
    // x/y pairs per direction
    static int[] bodyOffsets = { 0, -10, 0, -4, -4, -6, 4, -6 };
    /**
     * Unit x/y steps per direction, read at (dir<<1) and (dir<<1)+1 and shifted left 8 to one
     * pixel; bodyOffsets uses the same layout and is added only when the head follows avatar.
     */
    static int[] directionDeltas = { -1, 0, 1, 0, 0, 1, 0, -1 };
    // x/y tile offsets around the treat spot
    static byte[] dirOffsetsY = { 0, 0, -1, 0, 1, 0};

        /**
         * Loads when save is false and saves when true, using one record in a store opened by name
         * with create enabled. Layout: 11 stats at 0..43, 11 timers at 44..87, score at 88, save
         * time as a long at 92, single bytes at 100..102, collected at 103 and countMap at 143 (40
         * each), bytes 183..184, three ints at 186, 190 and 194, a 5-char name at 198, packed
         * counts at 203 and the pending action at 204. Returns false for an empty store or any
         * exception, true otherwise.
         */
        static final boolean persistRecords(boolean save)
        {
        	if(!save){
                try{
                    int i;
                    RecordStore rs;
                    // With create set, the first load makes an empty store, finds no records and
                    // returns false, which tells the caller there is no save.
                    if((rs=RecordStore.openRecordStore("Dogz",true)).getNumRecords()==0){
                        rs.closeRecordStore();
                        System.gc();
                        return false;
                    }
                    // Record 1 is the one the first save adds, since save uses addRecord only when
                    // the store is empty.
                    byte[] recordData=rs.getRecord(1);
                    rs.closeRecordStore();
                    System.gc();
                    // Stat i sits at 4*i and its timer at 44+4*i, e.g. i=3 reads offsets 12 and
                    // 56; updateStat runs for each stat right after both its values are in place.
                    for(i=0;i<11;i++){
                        Actor.stats[i]=MidiPlayer.readIntAt(recordData,(0+(i*4)));
                        Actor.statTimers[i]=MidiPlayer.readIntAt(recordData,(44+(i*4)));
                        Actor.updateStat(i);
                    }
                    Actor.totalScore=MidiPlayer.readIntAt(recordData,88);
                    long savedTime=MidiPlayer.readLongAt(recordData,92);
                    // Elapsed time is measured now but applied only at the end, after every other
                    // field is restored.
                    long deltaTime=System.currentTimeMillis()-savedTime;
                    levelIndex=recordData[100];
                    gameOver=(recordData[101]!=0);
                    hasSavedDog=(recordData[102]!=0);
                    for(i=0;i<40;i++){
                        collected[i]=recordData[103+i];
                        countMap[i]=recordData[143+i];
                    }
                    // Masking with 255 reads the byte unsigned, so a saved 200 comes back as 200
                    // rather than -56.
                    checkpointLevel=recordData[183]&255;
                    levelIndex2=checkpointLevel;
                    hunger=recordData[184]&255;
                    jumpTarget=MidiPlayer.readIntAt(recordData,186);
                    nearbyCount=MidiPlayer.readIntAt(recordData,190);
                    damageValue=MidiPlayer.readIntAt(recordData,194);
                    // four 2-bit values packed into one byte
                    itemCountA=(recordData[203]>>6)&3;
                    // Fields sit in bits 7-6, 5-4, 3-2 and 1-0 in that order; e.g. binary 10011100
                    // gives itemCountA 2, difficulty 1, itemCountB 3 and itemCountD 0.
                    difficulty=(recordData[203]>>4)&3;
                    itemCountB=(recordData[203]>>2)&3;
                    itemCountD=(recordData[203]&3);
                    // Save writes -1 when no action is pending; any other value marks actionBusy.
                    actionState=recordData[204];
                    if(actionState!=-1){
                        actionBusy=true;
                    }
                    // Each of the five bytes is widened to a char; trim drops the space padding
                    // that save adds to short names.
                    playerName="";
                    for(i=0;i<5;i++){
                        playerName=playerName+((char)recordData[198+i]);
                    }
                    playerName=playerName.trim();
                    // a clock set back skips the elapsed-time update
                    if(deltaTime<0){
                        return true;
                    }
                    // applyElapsed receives milliseconds, the unit currentTimeMillis gives.
                    Actor.applyElapsed(deltaTime);
                }
                catch(Exception e){
                    // Any failure, including a record shorter than 205 bytes, lands here and
                    // reports no save.
                    System.out.println("Exception during RMS [load] e = "+e);
                    return false;
                }
        	}else{
        		RecordStore rs=null;
        		try{
                    int i;
                    // 205 bytes covers the highest offset written, 204.
                    byte[] bArr=new byte[205];
                    byte[] bArr2=bArr;
                    RecordStore openRecordStore=RecordStore.openRecordStore("Dogz",true);
                    rs=openRecordStore;
                    for(i=0;i<11;i++){
                        MidiPlayer.writeInt(bArr2,(0+(i*4)),Actor.stats[i]);
                        MidiPlayer.writeInt(bArr2,(44+(i*4)),Actor.statTimers[i]);
                    }
                    MidiPlayer.writeInt(bArr2,88,Actor.totalScore);
                    // The save time lets the next load measure how long the game was closed.
                    MidiPlayer.writeLong(bArr2,92,System.currentTimeMillis());
                    bArr2[100]=(byte)levelIndex;
                    bArr2[101]=(byte)(gameOver?1:0);
                    bArr2[102]=(byte)(hasSavedDog?1:0);
                    for(i=0;i<40;i++){
                        bArr2[103+i]=collected[i];
                        bArr2[143+i]=countMap[i];
                    }
                    bArr2[183]=(byte)checkpointLevel;
                    bArr2[184]=(byte)hunger;
                    MidiPlayer.writeInt(bArr2,186,jumpTarget);
                    MidiPlayer.writeInt(bArr2,190,nearbyCount);
                    MidiPlayer.writeInt(bArr2,194,damageValue);
                    // Each count must be within 0..3; a larger value would spill into the
                    // neighbouring field's bits.
                    bArr2[203]=(byte)(((((itemCountA<<6)|(difficulty<<4))|(itemCountB<<2))|itemCountD));
                    // A pending action is stored only when actionBusy is set and stat states 6, 5
                    // and 10 are all -3; the random draw maps 0 to 1, 1 to 4 and any other result
                    // to 2.
                    if(actionBusy && Actor.statStates[6]==-3 && Actor.statStates[5]==-3 && Actor.statStates[10]==-3){
                        int nextInt;
                        if((nextInt=MidiPlayer.randomInRange(0,3))==0){
                            nextInt=1;
                        }else if(nextInt==1){
                            nextInt=4;
                        }else{
                            nextInt=2;
                        }
                        bArr2[204]=(byte)nextInt;
                    }else{
                        bArr2[204]=-1;
                    }
                    // Names are cut to five bytes and padded with spaces (32), which the load
                    // trims away.
                    byte[] bytes=playerName.getBytes();
                    for(i=0;i<5;i++){
                        if(i<playerName.length()){
                            bArr2[198+i]=bytes[i];
                        }else{
                            bArr2[198+i]=(byte)32;
                        }
                    }
                    // The first save adds the record, which becomes ID 1; later saves overwrite it
                    // in place.
                    if(rs.getNumRecords()==0){
                        rs.addRecord(bArr2,0,bArr2.length);
                    }else{
                        rs.setRecord(1,bArr2,0,bArr2.length);
                    }
                    rs.closeRecordStore();
                    System.gc();
                }catch (Exception e3){
                    System.out.println("Exception during RMS [save] e = "+e3);
                    // The store is closed on failure too, before false is returned.
                    if(rs!=null){
                        try{
                            rs.closeRecordStore();
                        }catch(Exception e4){
                        }
                    }
                    return false;
                }
        	}
        	
            System.gc();
            return true;
        }
        
    /**
     * Runs one frame of the rope mode while avatar2 is in state 9 and input is not frozen.
     * Releasing key 6 leaves the mode, first resetting to level 23 when levelIndex2 is 24 or less.
     * While keyState[5] is 0 or above 1, every sixth frame drops an item at the rope's tail tile;
     * otherwise the rope is swung. An arrow key moves avatar2, and idle frames count sceneTimer
     * down toward the idle animation.
     */
    static final void updateChase2() throws Exception
    {
        if(!frozen && avatar2.state==9){
            boolean moved=false;
            int key=findFirstHeldKey();
            if(keyState[6]<0){
                if(levelIndex2<=24){
                    levelIndex2=23;
                    resetLevel();
                    setCameraTarget(1,null,3,0,0);
                    alertCount=Math.abs(alertCount);
                }
                setPhase(0);
                endChase();
                return;
            }
            if(keyState[5]!=1&&keyState[5]>=0){
                // Counts 5, 4, ... 0 then -1, so an item is placed once every six frames before
                // the counter resets to 5.
                cameraBaseZ--;
                if(cameraBaseZ<0){
                    cameraBaseZ=5;
                    int tileX=segmentX[11]>>8>>4;
                    int tileY=segmentY[11]>>8>>4;
                    // Only an in-map tile whose tileMap entry is 0 and that is neither home tile
                    // receives the item.
                    if(tileX>=0&&tileX<mapWidth&&tileY>=0&&tileY<mapHeight&&tileMap[(tileY*mapWidth)+tileX]==0&&
                      (Actor.homeX!=tileX||Actor.homeY!=tileY)&&(Actor.altHomeX!=tileX||Actor.altHomeY!=tileY)){
                        Actor.placeItem(tileX,tileY,75,51,false);
                    }
                }
            }else{
                // swing the rope to alternating sides
                int swing=tailSide?21:-21;
                // Each link's bend is swing scaled by mirroredCurveA of i4*32 masked to 0..255, so
                // the bend varies along the rope; at i4=8 the index wraps from 256 back to 0.
                for(int i4=0;i4!=11;i4++){
                    int p0z = segmentX[i4];
                    int p0 = segmentY[i4];
                    int p1z = segmentX[i4+1]-p0z;
                    int p1 = segmentY[i4+1]-p0;
                    // Differences are scaled by 256, then anything up to 512 (a raw difference of
                    // 2 or less) counts as zero, so nearly equal coordinates do not yield an
                    // angle.
                    p1z<<=8;
                    p1<<=8;
                    if(Math.abs(p1z)<=512){
                        p1z=0;
                    }
                    if(Math.abs(p1)<=512){
                        p1=0;
                    }
                    int offset=(swing*MidiPlayer.mirroredCurveA((i4*32)&255))>>8;
                    // Angles run 0..255 for a full turn; masking after adding the bend wraps the
                    // sum back into range.
                    int angle=((MidiPlayer.computePan(p1z, -p1)&255)+offset)&255;
                    // The next point is placed a fixed distance from the previous one along the
                    // bent angle, keeping each link's length.
                    segmentX[i4+1]=(p0z+(MidiPlayer.curveAValue(angle)*5));
                    segmentY[i4+1]=(p0+(1*-1*(MidiPlayer.mirroredCurveA(angle)*5)));
                }
                // Flipping the side each time this branch runs makes the rope swing back and
                // forth.
                tailSide=!tailSide;
                // A straight pass from the head then re-spaces every link after the bend.
                propagateSegments(0,11,1);
            }
            if(key!=-1){
                avatar2.handleKey(key,true);
                // Moving restarts the item countdown from 5.
                cameraBaseZ=5;
                moved=true;
            }
            if(moved){
                // Any movement restarts the 60-frame idle countdown and clears altSprite's
                // animation, returning early when one was set.
                sceneTimer=60;
                if(altSprite.animation!=-1){
                    altSprite.animation=-1;
                    return;
                }
            }else{
                sceneTimer--;
                // After 61 idle frames the idle animation is set, and set again on each further
                // idle frame.
                if(sceneTimer<0){
                    altSprite.setAnimation(9);
                }
            }
        }
    }
    /**
     * Fills selectedIndex by adding pendingTarget and growing pendingTarget by 6 each frame key 5
     * is held, so the fill speeds up; from 0 and 0, held frames add 0, 6, 12, ... and pass 1000 on
     * the 19th frame (sum 1026). While -keyState[5] is 1 to 4 after release the addition is
     * doubled. Past 1000 the value is clamped and the mode hands over to screen mode 6 with a
     * fade-in and script 34.
     */
    static final void updateSlide()
    {
        if(keyState[5]>0){
            selectedIndex +=pendingTarget;
            pendingTarget+=6;
            // With the dog in state 121, stat 6 rises by 30 on the first held count and on every
            // count divisible by 6.
            if(dogSprite.state==121&&(keyState[5]==1||keyState[5]%6==0)){
                Actor.changeStat(6,30);
            }
        }else if(keyState[5]<0 && -keyState[5]<5){
            selectedIndex += pendingTarget*2;
            pendingTarget=6+pendingTarget;
        }
        if(selectedIndex>1000){
            // Clamping to 1000 keeps drawPowerBar's fill width at most 24 pixels.
            selectedIndex=1000;
            cameraBaseZ=100;
            auxActor.timer=0;
            setScreenMode(6);
            setFollowTarget(dogSprite,0,0);
            startFadeIn();
            dogSprite.state=0;
            Actor.dirty=true;
            Actor.setMood(0);
            Actor.triggerEvent(77);
            runScript(34,1);
        }
    }
    static final void setPhase(int modeID)
    {
        modeState = modeID;
    }
    /**
     * effectLayerA becomes the rope's anchor, read by initSegments and updateCursor.
     */
    static final void setTargets(Actor a,Actor b)
    {
        effectLayerA = a;
        effectLayerB = b;
    }
    /**
     * Stacks seg points straight up from the anchor, 5 pixels apart in fixed point; e.g. point 3
     * sits 3*5<<8 = 3840 units above it. The segment arrays must hold at least seg entries, 18 for
     * the call in updateTreats.
     */
    static final void initSegments(int seg)
    {
        int x = effectLayerA.posX;
        int y = effectLayerA.posY;
        for(int i=0;i<seg;i++){
            segmentX[i] = x;
            segmentY[i] = y-((i*5)<<8);
        }
    }
    /**
     * Copies both arrays reversed through temporaries so indices 0 and 11 swap, 1 and 10, and so
     * on; only the first 12 entries move.
     */
    static final void reverseSegments()
    {
        int[] xAux=new int[12];
        int[] yAux=new int[12];
        for(int i=0;i<12;i++){
            xAux[(12-1)-i]=segmentX[i];
            yAux[(12-1)-i]=segmentY[i];
        }
        for(int i=0;i<12;i++){
            segmentX[i]=xAux[i];
            segmentY[i]=yAux[i];
        }
    }
    /**
     * True when the tail point's tile matches either Actor.homeX/homeY or Actor.altHomeX/altHomeY.
     */
    static final boolean isAtHome()
    {
        int tileX = segmentX[11]>>8>>4;
        int tileY = segmentY[11]>>8>>4;
        if((tileX!=Actor.homeX||tileY!=Actor.homeY)&&(tileX!=Actor.altHomeX||tileY!=Actor.altHomeY)){
            return false;
        }else{
            return true;
        }
    }
   /**
    * Pins the head point one pixel ahead of the anchor in its facing direction, plus the body
    * offset when the anchor is avatar, then drags the rest of the rope after it. For dir 0 on
    * avatar the head lands at x-256 and y-2560 from the anchor. An unchanged head skips the
    * propagation.
    */
   static final void updateCursor() throws Exception
    {
        if(effectLayerA==null){
            return;
        }
        int dir = effectLayerA.direction;
        int tx = effectLayerA.posX + (directionDeltas[(dir<<1)+0]<<8);
        int ty = effectLayerA.posY + (directionDeltas[(dir<<1)+1]<<8);
        if(avatar!=null && effectLayerA==avatar){
            tx = effectLayerA.posX + (directionDeltas[(dir<<1)+0]<<8) + (bodyOffsets[(dir<<1)+0]<<8);
            ty = effectLayerA.posY + (directionDeltas[(dir<<1)+1]<<8) + (bodyOffsets[(dir<<1)+1]<<8);
        }
        if(segmentX[0]==tx && segmentY[0]==ty){
            return;
        }
        segmentX[0]=tx;
        segmentY[0]=ty;
        propagateSegments(0,11,1);
    }
    // each segment follows the previous one at a fixed length of 5
    static final void propagateSegments(int start,int end,int dir) throws Exception
    {
        // dir 1 walks from head to tail, moving point i+1 after point i; the loop stops only when
        // i equals end, so end must be reachable from start in steps of dir.
        for(int i=start;i!=end;i+=dir){
            int p0z = segmentX[i];
            int p0 = segmentY[i];
            int p1z = segmentX[i+dir]-p0z;
            int p1 = segmentY[i+dir]-p0;
            p1z=p1z<<8;
            p1=p1<<8;
            if(Math.abs(p1z)<=512){
                p1z=0;
            }
            if(Math.abs(p1)<=512){
                p1=0;
            }
            // The y difference is negated going into computePan, and the same sign is applied
            // again when the new y is set.
            int angle = MidiPlayer.computePan(p1z, -p1)&255;
            segmentX[i+dir]=(p0z+(MidiPlayer.curveAValue(angle)*5));
            segmentY[i+dir]=(p0+(1*-1*(MidiPlayer.mirroredCurveA(angle)*5)));
        }
    }
    /**
     * Arguments arrive in screen pixels, which are 22/16 of map pixels: they are scaled by 16/22
     * and shifted into fixed point, and each drawn line is scaled back by 22/16. For example viewX
     * 22 becomes 16 map pixels, 4096 units. count points give count-1 lines.
     */
    static final void drawRope(int count,int originX,int originY,int viewX,int viewY)
    {
        originX=((originX*16)/22)<<8;
        originY=((originY*16)/22)<<8;
        viewX=((viewX*16)/22)<<8;
        viewY=((viewY*16)/22)<<8;
        // Camera position as a tile index, used to map rope tiles into collisionGrid's window.
        int baseTileX=cameraX2>>8>>4;
        int baseTileY=scrollY>>8>>4;
        int width=mapWidth;
        byte[] grid=collisionGrid;
        byte[] tiles=tileData;
        graphics2.setColor(5263464);
        for(int seg=0;seg<count-1;seg++){
            int x0=segmentX[seg]-viewX+originX;
            int y0=segmentY[seg]-viewY+originY;
            int x1=segmentX[seg+1]-viewX+originX;
            int y1=segmentY[seg+1]-viewY+originY;
            graphics2.drawLine((x0>>8)*22/16,(y0>>8)*22/16,(x1>>8)*22/16,(y1>>8)*22/16);
            x0=segmentX[seg]>>8>>4;
            y0=segmentY[seg]>>8>>4;
            if(x0>=0&&x0<mapWidth&&y0>=0&&y0<mapHeight&&tiles!=null){
                if(tiles[x0+(y0*width)]!=0){
                    x0-=baseTileX;
                    y0-=baseTileY;
                    // Only cells inside the 12 by 13 window are marked; points outside it are
                    // skipped.
                    if(x0>=0&&x0<12&&y0>=0&&y0<13){
                        grid[x0+(y0*12)]=1;
                    }
                }
            }
        }
    }
    /**
     * Draws the lead from the dog's frame anchor on sprite layer 1 to effectActorE, in screen
     * pixels scaled by 22/16. From animation 63 on the line runs straight to the holder; below it
     * a short rest segment hangs forward and an arc joins it to the holder, clipped between the
     * two. Flag bit 1 mirrors x offsets. Each line is drawn a second time one pixel away for a
     * two-pixel stroke.
     */
    static final void drawDogTail(int originX,int originY,int viewX,int viewY) throws Exception
    {
        Sprite sprite = dogSprite.sprites[1];
        int frameIndex=sprite.frameSet.frameIndex(sprite.animation,sprite.frame);
        int offX=sprite.frameSet.offsetX(frameIndex,0);
        int offY=sprite.frameSet.offsetY(frameIndex,0);
        int flip=(sprite.flags&1)!=0 ? 1 : 0;
        if(flip!=0){
            offX*=-1;
        }
        int holderX=((effectActorE.posX-(viewX<<8))+(originX<<8))*22/16;
        int holderY=((effectActorE.posY-(viewY<<8))+(originY<<8))*22/16;
        int startX=((dogSprite.posX-(viewX<<8))+(originX<<8))*22/16+(offX<<8);
        int startY=((dogSprite.posY-(viewY<<8))+(originY<<8))*22/16+(offY<<8);
        // The rest segment ends 18 pixels (4608 = 18<<8) forward and 3 pixels (768) down from the
        // start.
        int endX=startX+(4608*(flip!=0 ? -1 : 1));
        int endY=startY+768;
        if(tailDelay>=0){
            // After a straight frame tailDelay restarts at 15 and counts down, wobbling the rest
            // end; e.g. 15 gives angle (15&7)<<5 = 224 and amplitude 15>>3 = 1, while 7 and below
            // give amplitude 0 and no wobble.
            int angle=(tailDelay&7)<<5;
            int amplitude=tailDelay>>3;
            endY-=(MidiPlayer.mirroredCurveA(angle)*amplitude)>>8;
            tailDelay--;
        }
        // straight line from animation 63 on, else a hanging arc
        if(sprite.animation>=63){
            graphics2.setColor(5263464);
            graphics2.drawLine(startX>>8,startY>>8,holderX>>8,holderY>>8);
            graphics2.drawLine(startX>>8,(startY>>8)+1,holderX>>8,(holderY>>8)+1);
            tailDelay=15;
        }else{
            graphics2.setColor(5263464);
            graphics2.drawLine(startX>>8,startY>>8,endX>>8,endY>>8);
            graphics2.drawLine(startX>>8,(startY>>8)+1,endX>>8,(endY>>8)+1);
            int dx=Math.abs(holderX-endX);
            int dy=Math.abs(holderY-endY);
            int angle=MidiPlayer.computePan(dx,-dy)&255;
            int curve=MidiPlayer.curveAValue(angle);
            // The zero check avoids dividing by zero; dx becomes dx*256/curve before it sets the
            // arc width.
            if(curve!=0){
                dx=(dx<<8)/curve;
            }
            int arcWidth=dx*2;
            int arcHeight=dy*3;
            int arcX=endX-(arcWidth/2);
            int arcY=endY-arcHeight;
            // Converts angle units above 192 into degrees (256 units per 360), negated when
            // mirrored, for an arc starting at 270 degrees.
            int sweep=(angle-192)*360/256*(flip!=0 ? -1 : 1);
            // The clip keeps only the arc part between end and holder; the saved clip fields
            // restore the full area afterwards.
            graphics2.clipRect((endX<holderX?endX:holderX)>>8,holderY>>8,(dx>>8)+4,(dy>>8)+4);
            graphics2.setColor(5263464);
            graphics2.drawArc(arcX>>8,arcY>>8,arcWidth>>8,arcHeight>>8,270,sweep);
            graphics2.drawArc(arcX>>8,(arcY>>8)+1,arcWidth>>8,arcHeight>>8,270,sweep);
        }
        graphics2.setClip(clipX,clipY,clipWidth,clipHeight);
        graphics2.setColor(5263464);
        // Two short segments hang below the holder, mirrored with flip, each drawn again one pixel
        // to the right.
        graphics2.drawLine((holderX>>8)+(7*(flip!=0 ? -1 : 1)),(holderY>>8)+8,
          (holderX>>8)+(9*(flip!=0 ? -1 : 1)),(holderY>>8)+15);
        graphics2.drawLine((holderX>>8)+(9*(flip!=0 ? -1 : 1)),(holderY>>8)+15,
          (holderX>>8)+(10*(flip!=0 ? -1 : 1)),(holderY>>8)+23);
        graphics2.drawLine(((holderX>>8)+(7*(flip!=0 ? -1 : 1)))+1,(holderY>>8)+8,
          ((holderX>>8)+(9*(flip!=0 ? -1 : 1)))+1,(holderY>>8)+15);
        graphics2.drawLine(((holderX>>8)+(9*(flip!=0 ? -1 : 1)))+1,(holderY>>8)+15,
          ((holderX>>8)+(10*(flip!=0 ? -1 : 1)))+1,(holderY>>8)+23);
    }
    /**
     * Draws two stacked bars 48 pixels wide centred at x 120; the fill runs from the centre by
     * 24*|selectedIndex|/1000 pixels, right for positive values and left for negative, with sides
     * swapped when the dog faces direction 2. At |selectedIndex| of 300 or more the upper bar
     * shifts one pixel. Example: selectedIndex 500 facing elsewhere fills x 120 to 132, and -500
     * fills 108 to 120.
     */
    static final void drawPowerBar()
    {
        int i;
        Actor lhs = dogSprite;
        if(lhs.direction==2){
            i = 1;
        }else{
        	i = 0;
        }
        int shift;
        if(Math.abs(selectedIndex)<300){
            shift=0;
        }else if(selectedIndex<0){
            shift=-1;
        }else{
            shift=1;
        }
        if(i!=0){
            shift = shift*-1;
        }
        graphics2.setColor(5263464);
        graphics2.fillRect(96+shift,124,48,2);
        graphics2.setColor(16777215);
        graphics2.drawLine(95+shift,123,144+shift,123);
        graphics2.drawLine(95+shift,123,95+shift,126);
        graphics2.drawLine(144+shift,123,144+shift,126);
        graphics2.setColor(5263464);
        graphics2.fillRect(96,126,48,2);
        graphics2.setColor(16777215);
        graphics2.drawLine(95,128,144,128);
        graphics2.drawLine(95,126,95,128);
        graphics2.drawLine(144,126,144,128);
        int lhs2 = (24*Math.abs(selectedIndex))/1000;
        int lhs3 = i!=0?(96+(selectedIndex>0?24-lhs2:24)):(96+(selectedIndex>0?24:24-lhs2));
        // Negative values use one fill colour, zero and positive the other.
        if(selectedIndex<0){
            graphics2.setColor(16711680);
        }else{
            graphics2.setColor(65280);
        }
        graphics2.fillRect(lhs3+shift,124,lhs2,2);
        graphics2.fillRect(lhs3,126,lhs2,2);
    }
    /**
     * Moves effectQ with the held arrow unless isBlocked refuses the step, and stops it when no
     * arrow is held. While key 5 is held, keeps one treat actor per free tile around a spot 32
     * pixels left of and below effectQ, and removes treats no longer around it. When
     * avatar.frameOf(1) reports -1 the mode switches to screen mode 12 with a fresh 18-point rope
     * anchored at effectQ and script 39.
     */
    static final void updateTreats()
    {
        int i;
        if(frozen){
            return;
        }
        if((i = findFirstHeldKey())!=-1){
            boolean blocked;
            if(!(blocked=isBlocked(i,18,8100))){
                effectQ.walk(i,blocked);
            }
        }else{
            effectQ.velX=0;
            effectQ.velY=0;
        }
        if(keyState[5]>0){
            // 8192 is 32 pixels in fixed point; >>8>>4 turns the shifted position into a tile.
            int tileX = (effectQ.posX-8192)>>8>>4;
            int tileY = (effectQ.posY+8192)>>8>>4;
            // one treat per free tile around the spot
            for (int i7=0;i7<dirOffsetsY.length/2;i7++){
                byte dx = dirOffsetsY[(i7<<1)+0];
                byte dy = dirOffsetsY[(i7<<1)+1];
                // Spot coordinates are the tile corner plus 2048 (8 pixels), the centre of a
                // 16-pixel tile; treats are matched on these exact values.
                int spotX=(((tileX+dx)<<4)<<8)+2048;
                int spotY=(((tileY+dy)<<4)<<8)+2048;
                if(tileAt(spotX,spotY)==0){
                    int slot;
                    // Treat slots have state 13 and store spotX in actorKinds and spotY in
                    // actorTimers; slot 16 after the scan means none was found.
                    for(slot=0;slot<16&&(actorStates[slot]!=13||actorKinds[slot]!=spotX||actorTimers[slot]!=spotY);slot++){}
                    // A matching treat whose animation is neither 3*i7 nor 3*i7+1 is dropped and
                    // counted as missing, so a new one spawns.
                    if(slot!=16&&actors[slot].animation!=(0+i7*3)&&actors[slot].animation!=(1+i7*3)){
                        actorStates[slot]=0;
                        removeFromList(actors[slot]);
                        slot=16;
                    }
                    if(slot==16){
                        int spawned=spawnActor(30,(0+i7*3),13,spotX,spotY,0,0,32,1);
                        // actorData records which offset pair the new treat belongs to.
                        actorData[spawned]=i7;
                    }else{
                        Sprite sprite = actors[slot];
                        // Each frame the avatar's first sprite overlaps a treat,
                        // avatar.counters[0] drops by one.
                        if(spritesOverlap(sprite,avatar.sprites[0])){
                            avatar.counters[0]--;
                        }
                        if(sprite.animation==(0+i7*3)&&sprite.isFinished()){
                            sprite.setAnimation(1+i7*3);
                        }else if(sprite.animation==(1+i7*3)){
                            // Resetting tick holds the second animation on its first frame.
                            sprite.tick=0;
                        }
                    }
                }
            }
            // drop treats that are no longer around the spot
            for(int slot=0;slot<16;slot++){
                if(actorStates[slot]==13){
                    int i4;
                    for(i4=0;i4<dirOffsetsY.length/2;i4++){
                        byte dx = dirOffsetsY[(i4<<1)+0];
                        byte dy = dirOffsetsY[(i4<<1)+1];
                        if(actorKinds[slot]==(((tileX+dx)<<4)<<8)+2048&&actorTimers[slot]==(((tileY+dy)<<4)<<8)+2048){
                            break;
                        }
                    }
                    if(i4==dirOffsetsY.length/2){
                        actorStates[slot]=0;
                        removeFromList(actors[slot]);
                    }
                }
            }
        }
        if(avatar.frameOf(1)==-1){
            setScreenMode(12);
            effectActorG.setAnimation(0,-1);
            bannerAltEntity.setAnimation(0,0);
            // Places effectQ at 168, 24 pixels (43008 and 6144 over 256) and stops it before the
            // rope is anchored to it.
            effectQ.posX=43008;
            effectQ.posY=6144;
            effectQ.velX=0;
            effectQ.velY=0;
            setPhase(5);
            setTargets(effectQ,null);
            initSegments(18);
            runScript(39,0);
        }
    }
    /**
     * On release of key 5 while bannerAltEntity is not busy and overlaps the avatar, ends the
     * catch: clears the selected item, fires event 35, sets screen mode -1 and runs script 40.
     * Otherwise an arrow moves bannerAltEntity. A release without overlap skips arrow handling for
     * that frame, since the two branches exclude each other.
     */
    static final void updateCatch()
    {
        int i;
        if(frozen){
            return;
        }
        i = findFirstHeldKey();
        if(keyState[5]<0&&!bannerAltEntity.isBusy()){
            if(spritesOverlap(avatar.sprites[0],bannerAltEntity.sprites[0])){
                Actor.selectedItem=-1;
                Actor.triggerEvent(35);
                setScreenMode(-1);
                bannerEntity.direction=0;
                runScript(40,0);
                return;
            }
        }else if(i!=-1){
            bannerAltEntity.handleKey(i,true);
            cameraBaseZ=100;
        }
    }
}
