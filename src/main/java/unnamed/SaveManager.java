/*
 * Serves as the game connection for offline play. It answers the player's shots from the enemy
 * board, chooses the opponent's shots on the user board, and saves or restores an unfinished game
 * as record 1 of the "sg.db" record store. Every answer goes through the MessageListener given to
 * setCallback, which must be set before shoot or request runs. The hunt state lives in static
 * fields: the constructor resets most of them, request and pickTarget advance them, and
 * writeHeader and loadState pack and unpack them.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Offline opponent logic and record store driver for saving and loading unfinished game sessions. */
public final class SaveManager implements GameConnection{
// Saved record layout:
// Game Mode [1]
// Difficulty [1]
// State, phase [2]
// Boards selected items position [2]
// Ships left [1]
// Flags [1]
// Direction, orientation and step for AI [1]
// Miss count for AI [1]
// Current target, origin and last position for AI [3]
// Board cells, user board then enemy board

  private GameMIDlet midlet = null;
  /**
   * Each read or write opens this, and closeStore sets it back to null, so every access reopens
   * the store.
   */
  private static RecordStore recordStore = null;

  private static boolean idle, firstMove, exhausted, placed;
  /**
   * direction indexes the offsets used in canMove and orientation those used in nextTarget, with
   * -1 meaning none. count grows when request byte 1 is zero.
   */
  private static int cursorX, cursorY, direction, orientation, step, count;
  /**
   * target is the cell the next shot steps from, origin is the first locked cell, and lastPos is
   * the last diagonal probe that was accepted.
   */
  private static Point target, origin, lastPos;

  private MessageListener sender = null;

  public SaveManager(GameMIDlet midlet){
    this.midlet = midlet;
    origin = target = null;
    cursorX = cursorY = 0;
    idle = firstMove = true;
    direction = orientation = -1;
    exhausted = placed = false;
    step = count = 0;
  }

  public final void setCallback(MessageListener caller){
    sender = caller;
  }

  /**
   * login reports 0, while register and sendMessage report 8 and do nothing else.
   */
  public final int login(String url, String name, String password){
    return 0;
  }

  public final int register(String url, String name, String password){
    return 8;
  }


  public final void reset(){}
  
  
  public final int sendMessage(String to, long time, String text){
    return 8;
  }
 

  /**
   * message[1] is the column and message[2] the row, because cells is indexed [row][column]. The
   * reply echoes both and appends the cell value little-endian, so a cell of 0x0102 gives the
   * bytes 0x02, 0x01, 0, 0.
   */
  public final int shoot(byte[] message){
    int cache = GameMIDlet.session.scene.enemyBoard.cells[message[2]][message[1]];
    byte []reply = new byte[6];
    reply[0] = message[1];
    reply[1] = message[2];
    reply[2] = (byte)(cache & 0x000000FF);
    reply[3] = (byte)((cache & 0x0000FF00) >>> 8);
    reply[4] = (byte)((cache & 0x00FF0000) >>> 16);
    reply[5] = (byte)((cache & 0xFF000000) >>> 24);
    sender.onPacket(reply);
    return 0;
  }

  /**
   * Dispatches on the code in message[0]. Null and unknown codes do nothing, and the result is
   * always 0.
   */
  public final int request(byte[] message){
    if(message != null)
      switch (message[0]){

        // Code 1 fills the enemy board and confirms with code 2.
        case 1:{
          GameMIDlet.session.scene.enemyBoard.generate(0);
          byte []reply = new byte[1];
          reply[0] = 2;
          sender.onConfirm(reply);
        }
        break;

        // Code 3 follows the battle state. State 9 picks and reports the opponent's next shot, 11
        // locks onto the last shot cell as the target, and 12 drops the hunt and returns to idle.
        case 3:
          switch (BattleState.state){
            case 9:{
              pickTarget();
              if(message[1] == 0)
                count++;
              int cache = GameMIDlet.session.scene.userBoard.cells[cursorY][cursorX];
              byte []reply = new byte[6];
              reply[0] = (byte)cursorX;
              reply[1] = (byte)cursorY;
              reply[2] = (byte)(cache & 0x000000FF);
              reply[3] = (byte)((cache & 0x0000FF00) >>> 8);
              reply[4] = (byte)((cache & 0x00FF0000) >>> 16);
              reply[5] = (byte)((cache & 0xFF000000) >>> 24);
              sender.onPacket(reply);
            }
            break;
            case 11:
              idle = false;
              count = 0;
              target = new Point(cursorX, cursorY);
              // origin is set only once per hunt, so pickTarget can restart from the first locked
              // cell when it reverses.
              if(origin == null)
                origin = new Point(cursorX, cursorY);
             break;
             case 12:
               origin = target = null;
               direction = -1;
               count = 0;
               idle = true;
            }
        break;

        // Code 4 confirms with 5 at difficulty 0. At difficulty 1 it confirms with 6 and then
        // fires the opponent's shot at once. Other difficulties send nothing.
        case 4:
          byte[] buffer = new byte[1];
          switch (BattleState.difficulty){
            case 0:
              buffer[0] = 5;
              sender.onConfirm(buffer);
            break;

            case 1: //start enemy turn
              buffer[0] = 6;
              sender.onConfirm(buffer);
              pickTarget();
              int cache = GameMIDlet.session.scene.userBoard.cells[cursorY][cursorX];
              byte[] reply = new byte[6];
              reply[0] = (byte)cursorX;
              reply[1] = (byte)cursorY;
              reply[2] = (byte)(cache & 0x000000FF);
              reply[3] = (byte)((cache & 0x0000FF00) >>> 8);
              reply[4] = (byte)((cache & 0x00FF0000) >>> 16);
              reply[5] = (byte)((cache & 0xFF000000) >>> 24);
              sender.onPacket(reply);
            break;
          }
        break;

        // Code 7 saves the game, shows the outcome in a popup and pauses.
        case 7:
          GameMIDlet.session.dialog = new PopupBox(ResourceStrings.get(saveState() ? "saved" : "error"), true);
          GameScreen.pauseRequested = true;
          midlet.showReady();
        break;

        // Code 8 restores the saved record, or selects mode 0 when no record can be read. It then
        // starts the session and sets the HUD texts.
        case 8:
          byte[] values = readRecord();
          if(values == null){
            midlet.selectMode(0);
          }else
            loadState(values);

          GameMIDlet.session.startGame();
          GameMIDlet.display.setCurrent(GameMIDlet.session);
          midlet.mainMenu.enableCustomLabels();
          HudPanel.setTopText(ResourceStrings.get("enemy_move"));
          HudPanel.setFooterRight(ResourceStrings.get("menu"));
          HudPanel.setFooterLeft("");
          HudPanel.setRightText(GameMIDlet.session.scene.enemyLabel());
          HudPanel.setLeftText(GameMIDlet.session.scene.playerLabel());
          GameMIDlet.session.dialog = new PopupBox(ResourceStrings.get("loaded"), true);
        break;

        case 14:
          GameMIDlet.session.scene.enemyBoard.resetStates();
          GameMIDlet.session.setBoard(GameMIDlet.session.scene.enemyBoard);
        break;

      }
    return 0;
  }

  // validate a position
  private static boolean canMove(int dir){
    // Checks the cell next to target in direction dir: 0 is y-1, 1 is x+1, 2 is y+1 and 3 is x-1.
    // target must not be null, and any other dir gives false.
    boolean there = false;
    Board temp = GameMIDlet.session.scene.userBoard;
    switch (dir){
      case 0:
        there = temp.canPlace(target.x, target.y - 1, BattleState.difficulty != 0);
        break;
      case 1:
        there = temp.canPlace(target.x + 1, target.y, BattleState.difficulty != 0);
        break;
      case 2:
        there = temp.canPlace(target.x, target.y + 1, BattleState.difficulty != 0);
        break;
      case 3:
        there = temp.canPlace(target.x -1, target.y, BattleState.difficulty != 0);
        break;
    }
    return there;
  }

  /**
   * First tries to continue from target along the kept direction, then tries other directions
   * around target, and finally falls back to choosing a fresh cell.
   */
  private void pickTarget(){
    boolean canShoot = false;
    int tmpDir = -1;

    // select target
    if(target != null){
      if(direction > -1){ // target chosen before
        canShoot = canMove(direction); // can shoot to that direction?
        if(canShoot) // yes
          tmpDir = direction;
        else
        if(!idle){ // try first out the original hit point from the opposite direction
          // When blocked and not idle, the direction reverses (0 and 2 swap, as do 1 and 3),
          // restarts at origin and then rotates clockwise. From direction 1 the checks run 3, 0,
          // 1, 2; if all four fail, the fresh pick below runs.
          if(direction == 0 || direction == 1)
            direction += 2;
          else
            direction -= 2;
          target.x = origin.x;
          target.y = origin.y;
          int tries = 4;
          do{ //...then around, or pick a new one when all four are shot
            canShoot = canMove(direction); // can shoot to that direction?
            if(!canShoot){
              direction++;
              direction %= 4;
            }else
              tmpDir = direction;
          }while(!canShoot && --tries > 0);
        }else
          direction = -1; // choose new position
      }
      // Up to 60 random directions from DataUtil.randomInRange(2, 3) are tried around target.
      if(direction == -1){ // if valid target still not found, then try to pick ones around last one
        for(int i = 0; !canShoot && i < 60; i++){
          tmpDir = DataUtil.randomInRange(2, 3);
          canShoot = canMove(tmpDir); // can shoot to that direction?
        }
      }
    }
    if(canShoot){
      direction = tmpDir;
      switch (direction){
        case 0:
          cursorX = target.x;
          cursorY = target.y - 1;
        break;

        case 1:
          cursorX = target.x + 1;
          cursorY = target.y;
        break;

        case 2:
          cursorX = target.x;
          cursorY = target.y + 1;
        break;

        case 3:
          cursorX = target.x - 1;
          cursorY = target.y;
        break;
      }
    }else{ //no target? pick a new one
      // Repeats until a cell passes canPlace. Difficulty 0 tries random cells, and difficulty 1
      // probes diagonally from lastPos.
      do{
        switch (BattleState.difficulty){
          case 0:
            cursorX = DataUtil.randomInRange(4, 9);
            cursorY = DataUtil.randomInRange(4, 9);
            canShoot = GameMIDlet.session.scene.userBoard.canPlace(cursorX, cursorY, false);
          break;

          case 1:
            // Once count reaches 8 it is reset, and exhausted forces a random cell.
            if(count >= 8){
              count = 0;
              exhausted = true;
            }

            if(firstMove || exhausted){ // first move or too many misses: pick at random
              cursorX = DataUtil.randomInRange(4, 9);
              cursorY = DataUtil.randomInRange(4, 9);
              firstMove = false;
            }else{ // try to hit a ship
              // A fresh orientation counts as placed, so the first probe is not rotated. After
              // each failed probe the orientation turns clockwise. Once step has passed 3,
              // orientation resets to -1 and exhausted switches to random cells.
              if(orientation == -1){ // no direction
                orientation = DataUtil.randomInRange(2, 3);
                placed = true;
              }else
              if(!placed){
                if(step++ > 3){ // failed combinations
                  step = 0;
                  orientation = -1;
                }else
                  orientation = ++orientation % 4; // rotate in clock direction after failing
              }
              if(orientation == -1)
                exhausted = true; // switch stage
              else{
                Point next = nextTarget();
                cursorX = next.x;
                cursorY = next.y;
              }
            }
            // An accepted cell ends the loop and becomes lastPos, so the next diagonal probe
            // starts from it.
            if(GameMIDlet.session.scene.userBoard.canPlace(cursorX, cursorY, true)){ //opponent's board
              canShoot = placed = true;
              exhausted = false;
              lastPos = new Point(cursorX, cursorY); // go from where the ship was found
            }else
              placed = false;
          break;
        }
      }while(!canShoot);
    }
  }

  /**
   * Returns the diagonal neighbour of lastPos for orientation 0 (x+1, y-1), 1 (x+1, y+1), 2 (x-1,
   * y+1) or 3 (x-1, y-1), and null for any other value. lastPos must not be null.
   */
  private static Point nextTarget(){
    Point result = null;
    switch (orientation){
      case 0:
        result = new Point(lastPos.x + 1, lastPos.y - 1);
      break;
      case 1:
        result = new Point(lastPos.x + 1, lastPos.y + 1);
      break;
      case 2:
        result = new Point(lastPos.x - 1, lastPos.y + 1);
      break;
      case 3:
        result = new Point(lastPos.x - 1, lastPos.y - 1);
      break;
    }
    return result;
  }

 /** Read the data from the previously saved record and initialize the game state objects with it.*/
  private static void loadState(byte[] value){
    BattleState.gameMode = value[0];
    SettingsStore.setGameMode(BattleState.gameMode);
    BattleState.difficulty = value[1];
    SettingsStore.setDifficulty(BattleState.difficulty);
    BattleState.setState(value[2]);
    BattleState.setPhase(value[3]);
    // The flag bits mirror writeHeader: bit 0 is idle, bit 1 exhausted, bit 2 placed and bit 3
    // firstMove.
    idle = (value[7] & 0x01) == 1;
    exhausted = ((value[7] & 0x02) >> 1) == 1;
    placed = ((value[7] & 0x04) >> 2) == 1;
    firstMove = ((value[7] & 0x08) >> 3) == 1;
    // Direction and orientation take three bits each, with 7 standing for -1, and step takes the
    // top two bits.
    direction = (value[8] & 0x07) == 7? -1 : (value[8] & 0x07);
    orientation = ((value[8] & 0x38) >> 3) == 7? -1 : (value[8] & 0x38) >> 3;
    step = (value[8] & 0xC0) >> 6;
    count = value[9];
    // Points are packed with x in the low nibble and y in the high nibble, so x 3 and y 7 give
    // 0x73. A 15 in either nibble means none and leaves the static point unchanged.
    int x = (value[10] & 0x0F);
    int y = (value[10] & 0xF0) >> 4;
    if(x != 0x0F && y != 0x0F)
       target = new Point(x, y);
    int origx = (value[11] & 0x0F);
    int origy = (value[11] & 0xF0) >> 4;
    if(origx != 0x0F && origy != 0x0F)
       origin = new Point(origx, origy);
    int lx = (value[12] & 0x0F);
    int ly = (value[12] & 0xF0) >> 4;
    if(lx != 0x0F && ly != 0x0F)
       lastPos = new Point(lx, ly);

    GameMIDlet.session.scene.userBoard = new Board(ResourceStrings.get("user_field"));
    GameMIDlet.session.scene.enemyBoard = new Board(ResourceStrings.get("enemy_field"));
    // The user cells start at byte 13, just past the header, and the enemy cells start one byte
    // after the position that readCells returns.
    int nextPos = GameMIDlet.session.scene.userBoard.readCells(value, 13);
    GameMIDlet.session.scene.enemyBoard.readCells(value, nextPos + 1);
    GameMIDlet.session.setBoard(GameMIDlet.session.scene.enemyBoard);

    // The selections are set on the new boards, so this must follow their creation.
    int ux = (value[4] & 0x0F);
    int uy = (value[4] & 0xF0) >> 4;
    if(ux != 0x0F && uy != 0x0F)
       GameMIDlet.session.scene.userBoard.selected = new Point(ux, uy);
    int ex = (value[5] & 0x0F);
    int ey = (value[5] & 0xF0) >> 4;
    if(ex != 0x0F && ey != 0x0F)
       GameMIDlet.session.scene.enemyBoard.selected = new Point(ex, ey);
    // shipsLeft is packed with the user count in the low nibble and the enemy count in the high
    // nibble, so each must stay between 0 and 15.
    GameMIDlet.session.scene.userBoard.shipsLeft = (value[6]&0x0F);
    GameMIDlet.session.scene.enemyBoard.shipsLeft = (value[6]&0xF0)>>4;
  }


  /**
   * Builds the record in a fixed 815-byte buffer: bytes 0-6 here, 7-12 from writeHeader, and the
   * boards from byte 13. Returns false only when the record store throws.
   */
  private static boolean saveState(){
    Point userSelected = null, enemySelected = null;
    byte data[] = new byte[815];
    data[0] = (byte)BattleState.gameMode;
    data[1] = (byte)BattleState.difficulty;
    data[2] = (byte)BattleState.state;
    data[3] = (byte)BattleState.phase;
    userSelected = GameMIDlet.session.scene.userBoard.selected;
    enemySelected = GameMIDlet.session.scene.enemyBoard.selected;
    // A missing selection is stored as (15, 15), which packs to 0xFF and which loadState reads as
    // none.
    if(userSelected == null)
      userSelected = new Point(0x0F, 0x0F);
    if(enemySelected == null)
      enemySelected = new Point(0x0F, 0x0F);
    data[4] = (byte)((byte)userSelected.x | ((byte)userSelected.y << 4));
    data[5] = (byte)((byte)enemySelected.x | ((byte)enemySelected.y << 4));
    int usrMoves = GameMIDlet.session.scene.userBoard.shipsLeft;
    int emyMoves = GameMIDlet.session.scene.enemyBoard.shipsLeft;
    data[6] = (byte)((byte)usrMoves  |((byte)emyMoves << 4));

    // writeHeader returns 12, the index of its last byte, so adding one reaches 13, where
    // loadState expects the user cells.
    int index = writeHeader(data, 7);
    index++;

    byte[] cacheCells = GameMIDlet.session.scene.userBoard.saveState();
    // Element 0 of each board's saveState array is skipped.
    for(int i = 1; i < cacheCells.length; i++)
      data[index++] = cacheCells[i];
    cacheCells = GameMIDlet.session.scene.enemyBoard.saveState();
    for(int i = 1; i < cacheCells.length; i++)
      data[index++] = cacheCells[i];
    try{
      writeRecord(data);
    }catch(RecordStoreException e){
      return false;
    }
    return true;
  }

  /**
   * Writes the flags, then direction/orientation/step, count and three packed points at
   * consecutive bytes. Returns the index of the last byte written, not the next free one.
   */
  private static int writeHeader(byte[] data, int startPosition){
    byte _flags = (idle)? (byte)0x01 : 0x00;
    _flags |= ((exhausted)? 2 : 0);
    _flags |= ((placed)? 4 : 0);
    _flags |= ((firstMove)? 8 : 0);
    data[startPosition++] = _flags;
    byte cacheByte = (direction == -1)? 0x07 : (byte)direction;
    // Example: direction 2, orientation 1 and step 3 pack to 0x02 | 0x08 | 0xC0 = 0xCA.
    cacheByte |= ((orientation == -1)? 0x38 : (byte)((byte)orientation << 3));
    cacheByte |= ((byte)step << 6);
    data[startPosition++] = cacheByte;
    data[startPosition++] = (byte)count;
    if(target != null)
      data[startPosition++] = (byte)((byte)target.x | ((byte)target.y << 4));
    else
      data[startPosition++] = (byte)0xFF;
    if(origin != null)
      data[startPosition++] = (byte)((byte)origin.x | ((byte)origin.y << 4));
    else
      data[startPosition++] = (byte)0xFF;
    if(lastPos != null)
      data[startPosition] = (byte)((byte)lastPos.x | ((byte)lastPos.y << 4));
    else
      data[startPosition] = (byte)0xFF;
    return startPosition;
  }

  private static void writeRecord(byte []value) throws RecordStoreException{
    // Record 1 is overwritten whenever the store has records; otherwise the first record is added
    // with ID 1. The store is closed even when writing throws.
    recordStore = RecordStore.openRecordStore("sg.db", true);
    try{
      if(recordStore.getNumRecords() > 0)
        recordStore.setRecord(1, value, 0, value.length);
      else
        recordStore.addRecord(value, 0, value.length);
    }finally{
      closeStore();
    }
  }

  /**
   * Returns record 1, or null when the store is empty or a store call throws.
   */
  private static byte[] readRecord(){
    byte []data = null;
    try{
      if(recordStore == null)
        recordStore = RecordStore.openRecordStore("sg.db", true);
      if(recordStore.getNumRecords() != 0)
        data = recordStore.getRecord(1);
      closeStore();
    }catch(RecordStoreException e){
      return null;
    }
    return data;
  }

  /**
   * Opens or creates the store and reports whether it holds any record; an error counts as no
   * save.
   */
  public static boolean hasSave(){
    try{
      if(recordStore == null)
        recordStore = RecordStore.openRecordStore("sg.db", true);
      if(recordStore.getNumRecords() != 0){
        closeStore();
        return true;
      }
      closeStore();
    }catch(RecordStoreException e){
      return false;
    }
    return false;
  }

  private static void closeStore()throws RecordStoreException{
    if(recordStore != null){
      recordStore.closeRecordStore();
      recordStore = null;
    }
  }

  public final int mode(){
    return 0;
  }

}
