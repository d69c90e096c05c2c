/*
 * Runs a NES emulator's screen, input and menus on one Canvas. The constructor loads settings from
 * fixed regions of the scratchpad, creates a PSGi and a NESCore, and can reload the last ROM.
 * While a game runs, startFrame and endFrame pace frames and paint the frame buffer fb.
 * readJoyPadBit and readJoyPadBit2 turn the keypad into NES controller bits one at a time. Every
 * other key goes through processEvent, keyPressMenu and processIMEEvent, which change mode_ and
 * the cursor. paintMenu rebuilds subMenu_ for the current mode, and the key handlers wrap and
 * bound the cursor with its length, so painting and key handling depend on each other through
 * shared fields.
 */
import com.nttdocomo.system.ImageStore;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.ImageEncoder;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * The same instance is handed to every NESCore it creates. Members such as fb, startFrame,
 * endFrame, the joypad readers, adjust_cycle and change_method are public so code outside this
 * class can reach them.
 */
public final class NESCanvas extends Canvas { 
  private static final String VERSION_STR = "\n  NemulatorPlus Ver.2 Beta-1\n";
  /**
   * The constructor sets this label on the left soft key once and never changes it. The right soft
   * key is relabelled with the other strings as mode_ and rSoftkey_ change, or cleared with null.
   */
  private static final String SOFTKEY_ROOT_STR = "MENU";
  private static final String SOFTKEY_ROM_STR = "名称編集";
  private static final String SOFTKEY_KEYSET_STR = "設定ｸﾘｱ";
  private static final String SOFTKEY_SAVE_STR = "ﾃﾞｰﾀ削除" ;
  private static final String SOFTKEY_PAD_STR = "PAD設定"; 
  private static final String SOFTKEY_CHEAT_STR = "CHEAT"; 
  private static final String SOFTKEY_RESET_STR = "RESET";
  private static final String SOFTKEY_DISK_STR = "DISK交換";
  private static final String SOFTKEY_ROMSET_STR = "ROM設定";
  private static final String SOFTKEY_RET_STR = " 戻る ";
  private static final String SOFTKEY_EXIT_STR = " 終了 ";
  // 設定データのバージョン
  private static final int VERSION = 300;
  // 画面モード
  private static final int MODE_GAME    =  1;    // 画面モード:ゲーム
  /**
   * mode_ holds one of these codes. processEvent and keyPressMenu use it to choose how a key is
   * handled, and paintMenu uses it to choose what is drawn, so a new screen needs a branch in all
   * of them.
   */
  private static final int MODE_MENU_ROOT     =  2;    // 画面モード:ﾒｲﾝﾒﾆｭｰ
  private static final int MODE_MENU_SAVE     =  3;    // 画面モード:ﾃﾞｰﾀｾｰﾌﾞ
  private static final int MODE_MENU_LOAD     =  4;    // 画面モード:ﾃﾞｰﾀﾛｰﾄﾞ
  private static final int MODE_MENU_ROM     =  5;     // 画面モード:ROM選択
  private static final int MODE_MENU_EXPORT   =  6;    // 画面モード:GIF出力
  private static final int MODE_MENU_IMPORT   =  7;    // 画面モード:GIF読み込み
  private static final int MODE_MENU_SETTING  =  8;    // 画面モード:全般設定
  private static final int MODE_MENU_KEYCON   = 10;    // 画面モード:ｷｰ設定
  private static final int MODE_MENU_KEYCON_SET=11;    // 画面モード:ｷｰ割り当て
  private static final int MODE_MENU_BUTTON_SET= 12;   // 画面モード:パッド設定
  private static final int MODE_MENU_MICKEY_SET= 13;   // 画面モード:マイクキー設定
  private static final int MODE_MENU_CHEAT_SET= 14;    // 画面モード:チーﾄ設定
  private static final int MODE_MENU_SOFTKEY= 15;      // 画面モード:ｿﾌﾄｷｰ設定
  private static final int MODE_MENU_ROMFILE=16;       // 画面モード:ROM選択ファイル設定
  private static final int MODE_MENU_CONFIRM= 17;      // 画面モード:確認メッセージ設定
  private static final int MODE_MENU_AUDIO_SET=18;     // 画面モード:オーディオ詳細設定
  private static final int MODE_MENU_DISKSIDE=19;      // 画面モード:Diskサイド
  private static final int MODE_MENU_TOOLS=20;         // 画面モード:ツール類設定
  private static final int MODE_MENU_ROMSET=21;        // 画面モード:ROM設定
  // SDROM
  private static final int NUM_SAVE = 12;
  /**
   * ROM slots shown per page. A slot's absolute index is (page-1)*12 + row and its file number is
   * that index plus one. For example, page 2, row 3 gives index 15 and the file "016.NES".
   */
  private static final int NUM_SDROM = 12;
  /**
   * Twenty pages of 12 slots give 240 slots. That matches the 240 entries of sdRomadj_ and the 120
   * bytes of SIZE_SP_ADJUST, which hold two slots per byte.
   */
  private static final int MAX_SDROM_PAGE = 20;
  // バッファサイズ
  private static final int SIZE_SAVE = 60000;
  private static final int SIZE_SP_OTHERS = 100;
  private static final int SIZE_SP_KEYS = 20*NUM_SAVE;
  private static final int SIZE_SP_SAVES = 500;
  private static final int SIZE_SP_ADJUST = 120;
  private static final int SIZE_SP_RESERVE = 40; // int * 10
  /**
   * Settings layout in scratchpad 0, worked from these sizes: general settings at 0 (100 bytes),
   * key strings at 100 (12 × 20 = 240), save labels at 340 (500, of which 12 × 34 = 408 are used),
   * cycle adjustments at 840 (120) and a reserve at 960 (40). The total is 1000, and ROM names
   * start at that offset.
   */
  private static final int SIZE_SP_SETTING = SIZE_SP_OTHERS + SIZE_SP_KEYS + SIZE_SP_SAVES + SIZE_SP_ADJUST + SIZE_SP_RESERVE;
  /**
   * Save labels are padded or cut to this many bytes by formatSpace before they are stored.
   */
  private static final int SIZE_SAVE_NAME = 34;
  /**
   * Each ROM name takes a fixed 30-byte record after the settings area, so slot n's name begins at
   * 1000 + 30n.
   */
  private static final int SIZE_ROM_NAME = 30;
  //GIF出力用
  private static final int EXPORT_BLOCK_SIZE = 255;
  //--- 簡易チート関連
  private static final int NUM_CHEAT = 4;
  // メニュー
  // ルートメニュー
  String[] MENU_ROOT = {"ROM選択","データロード","データセーブ","リセット","全般設定","キー設定","パッド機能設定","ディスク交換","簡易チート","ツール","Ver.情報"};
  // キー設定メニュー
  String[] MENU_KEYCON = {"Aボタン","Bボタン","SELECTボタン","STARTボタン","↑キー","↓キー","←キー","→キー","ロード","セーブ","ﾌﾚｰﾑｽｷｯﾌﾟ+1","ﾌﾚｰﾑｽｷｯﾌﾟ-1"}; 
  // ｿﾌﾄーキーラベル
  String[] SOFTKEY_SOUND_STR = {" ♪× "," ♪○ "}; 
  /**
   * Indexed with 0 or 1. The callers turn their flags into an index first, and some invert it, for
   * example fpsOff_ false shows "ON".
   */
  String[] ON_OFF_STR = {"OFF", "ON"}; 
  /**
   * Indexed by sleep_. At 0 only the fixed frame skip applies, at 1 endFrame busy-waits to hold
   * the pace, and at 2 startFrame skips frames against a 60 fps schedule.
   */
  String[] FRAMES_STR = {"OFF", "LIMIT", "AUTO"};
  /**
   * Indexed by con2p_. At 0 only port 1 returns pad bits, at 1 both ports do, and at 2 only port 2
   * does, while port 1 still carries the mic bit.
   */
  String[] CTRL_STR = {"1P", "1P/2P", "2P"};
  /**
   * Indexed by aRen_ or bRen_. Level n keeps the button pressed only while bit n-1 of rcount_ is
   * set, so a higher level switches more slowly.
   */
  String[] RSPEED_STR = {"OFF", "1(高速)", "2(中高速)", "3(中速)", "4(中低速)", "5(低速)"};
  String[] FLIPMODE_STR = {"通常", "右90°", "180°", "左90°"};
  /**
   * Indexed by change_method. selectRomSetting cycles only through 0, 1 and 5, so the other
   * entries are shown only if the value is set elsewhere.
   */
  String[] RENDERMODE_STR = {"自動", "ラインベース[後]", "ラインベース[前]", "表示ベース[後]", "表示ベース[前]", "タイルベース"};
  /**
   * Indexed by rSoftkey_. Index 4 is the only choice that leaves skeyMask_ at all ones. The others
   * mask off one keypad bit so that key is not read as pad input.
   */
  String[] SOFTKEY_STR = {"パッド設定", "簡易チート", "リセット", "サウンド", "任意ｷｰ設定", "ディスク交換","ROM情報"};
  String[] BGCOLOR_STR = {"blue", "gray"};
  /**
   * Indexed by sound_, which readSP clamps to 0..2 and selectAudioSetting cycles through 0..2.
   */
  String[] SOUND_STR = {"PRESET", "N-MODE", "P-MODE","CUSTOM"};
  String[] MINVOL_STR = {"標準", "小さめ", "大きめ"};
  //--- 非静的メンバ
  // NES
  private NESCore core;
  /**
   * Created once in the constructor and kept for the life of the canvas. Each ROM load replaces
   * the core and passes it this same PSGi.
   */
  private final PSGi psgi;
  
  /**
   * paint copies the first 256 × 224 ints with a row stride of 256, and saveScreenShot does the
   * same. The remaining entries are not read in this file.
   */
  public final int[] fb = new int[65536]; 
  /**
   * The 8 button bits latched at the start of a port-1 read sequence. Both ports read from this
   * one snapshot.
   */
  private int joypad;
  /**
   * The next bit that port 1 will return, from 0 to 7. At 0, the next port-1 read samples the
   * keypad again.
   */
  private int joypadBit;
  private int joypadBit2;
  /**
   * Either 0 or 4. It is ORed into every port-1 read, so the mic key shows up on bit 2 of each
   * port-1 value.
   */
  private int joypadMic;
  /**
   * The row is chosen by flipMode_, and the column is the logical button in MENU_KEYCON order. The
   * value is the bit position in joypad. A and B stay at bits 0 and 1 in every row, while the
   * direction keys rotate with the screen. For example, in row 1 the key set for ↑ lands on bit 6.
   */
  private final int[][] padTbl = { // 画面回転ごとのNESパッドのBit割り当て
      {0,1,2,3,4,5,6,7},
      {0,1,2,3,6,7,5,4},
      {0,1,2,3,5,4,7,6},
      {0,1,2,3,7,6,4,5}
  };
  /**
   * Frames counted since the pacing baseline. startFrame resets it when the schedule drifts, and
   * resetFrame resets it on ROM load.
   */
  private int frame_count;
  private int last_frame;
  private int skippedFrameCount;
  /**
   * The time of the last 60-frame FPS sample. It is 0 after resetFrame, so the first sample after
   * a load measures from the epoch.
   */
  private long lastTime_;
  private long startTime_;

  // メッセージ
  private String messageStr = "";
  /**
   * Frames per second, recomputed in endFrame every 60 frames.
   */
  int fps_ = 0;
  // 設定・状態
  //--- 全般設定関連
  private int frameSkip_ = 5;       // フレームスキップ数設定
  private boolean fpsOff_ = false;    // FPS表示
  private int startAndLoad_ = 0;    // 起動時に前回のROMを読み込み
  private int aRen_ = 0;          // Aボタン連射値
  private int bRen_ = 0;          // Bボタン連射値
  private int aHold_ = 0;         // Aボタンホールド
  private int bHold_ = 0;         // Bボタンホールド
  private int con2p_ = 0;         // コントローラ設定
  /**
   * Incremented once per keypad sample. Its low bits drive the A and B turbo gating.
   */
  private int rcount_ = 0;        // 連射カウンタ
  private boolean alpha_ = false;     // α設定
  /**
   * The bit position in the keypad state that drives the mic bit. It is stored plus one, so a
   * stored 0 means "unset" and readSP maps it to 11.
   */
  private int mickey_ = 0;        // マイクロホンキー
  private int sleep_ = 0;           // フレームレート調整
  private int flipMode_ = 0;        // 回転設定
  private int rSoftkey_ = 0;        // 右ソフトキーの機能
  private int menuBGcolor_ = 0;       // メニューの背景色
  /**
   * Bit flags choosing which actions ask for confirmation: 0x1 load, 0x2 save, 0x4 reset, 0x8
   * exit, 0x10 cheat load, 0x20 cheat save. readSP treats the 0xc0 bits as a marker and turns a
   * value without them into 0xfe.
   */
  private int confirmMsg_ = 0;
  public int sound_ = 0;
  /**
   * Tone numbers for the five channels, each kept between 1 and 128 by the audio menu.
   * setSoundParms passes them to PSGi only in preset mode.
   */
  public int[] instNum_ = new int[5];
  /**
   * Master volume as a percentage, in steps of 10 between 10 and 100.
   */
  private int volValue_  = 100;
  private boolean sVol_ = false;
  private boolean sCh1Off_ = false;
  private boolean sCh2Off_ = false; 
  private boolean sCh3Off_ = false;
  private boolean sCh4Off_ = false; 
  /**
   * Sound buffer count, kept between 1 and 60. readSP replaces any value outside that range with
   * 16.
   */
  private int sbuf_ = 16;
  //--- その他
  private boolean firstExec_ = false;
  /**
   * Names for the page being shown only. readSdromNameSP overwrites all 12 entries whenever a page
   * is loaded.
   */
  private String[] sdRomnm_ = new String[NUM_SDROM];
  /**
   * Cycle adjustment for each of the 240 slots, between -5 and 5. Loading a ROM sets adjust_cycle
   * to six times the slot's value.
   */
  private int[] sdRomadj_ = new int[NUM_SDROM*20];
  /**
   * The 0-based absolute slot of the last ROM loaded. It names the cheat file and picks the
   * adjustment, and it is saved so the ROM list reopens on it.
   */
  private int sdNo_ = 0;            // 選択中のSDROM番号
  /**
   * Set to "NNN.DAT" with the same number as the loaded ROM file, and reset to null when
   * core.reset() returns -1.
   */
  private String saveFile_ = null;        // SRAM保存ファイル名
  /**
   * How many pages of dummy ROM files exist on the SD card, from 1 to MAX_SDROM_PAGE. Page
   * navigation and name import are limited by it.
   */
  private int sdPage_ = 0;
  /**
   * Twelve save-slot labels. A label that is blank after trim marks an empty slot, which the load
   * and export actions refuse.
   */
  private String[] saveStr_ = new String[NUM_SAVE];
  /**
   * The frame skip that is saved. In-game hotkeys change only frameSkip_, and entering general
   * settings or loading a ROM copies this value back over it.
   */
  private int svframeSkip_ = 0;
  /**
   * ANDed with getKeypadState() before the keypad is mapped to pad buttons.
   */
  private int skeyMask_ = 0; 
  //--- 内部変数
  private int mode_ = MODE_MENU_ROM;            // 画面モード
  private String curRom_ = "";        // 現在の選択ROM名        
  /**
   * ROM list page, from 1 up. It is used together with selectSubMenuNo_ to form absolute slot
   * numbers.
   */
  private int page_ = 1;            // 表示ページ番号
  private int selectMenuNo_ = 0;        // ページ0(メインメニュー)での選択位置
  private int selectSubMenuNo_ = 0;     // その他での選択位置
  /**
   * Each submenu stores its cursor here when it is left, and the cursor is restored when the
   * submenu is entered again.
   */
  private int svSubMenuLoadNo = 0; // サブメニューのカーソル位置保存
  private int svSubMenuSaveNo = 0;
  private int svSubMenuSettingNo = 0;
  private int svSubMenuCheatNo = 0;
  private int svSubMenuKeyConfNo = 0;
  private int svSubMenuPadNo = 0;
  private int svSubMenuToolNo = 0;
  private int svSubMenuImportNo = 0;
  private int svSubMenuExportNo = 0;
  /**
   * Starts on row 2, which is the cycle-count line of the ROM settings screen.
   */
  private int svSubMenuRomsetNo = 2;
  /**
   * paintMenu replaces this on every menu paint, and for the save screens it is the saveStr_ array
   * itself. Cursor wrapping and the number-key bounds use the length from the most recent paint.
   */
  String[] subMenu_ = new String[1];        // サブメニュー表示用メニュー文字列
  /**
   * Each entry is a list of key codes, each followed by a comma, such as "3,20,". The list keeps
   * the order of entry and holds no duplicates when it is built through keyConfigSet.
   */
  String[] keyconStr_ = new String[MENU_KEYCON.length];
  /**
   * The parsed form of keyconStr_, with at most five codes per entry. Entries 0–7 drive the pad
   * bits, and entries 8–11 are in-game hotkeys for load, save and frame skip ±1.
   */
  int[][] keyConfig_ = new int[keyconStr_.length][];
  /**
   * True when a submenu was opened from a game through the right soft key. Then SOFT2 resumes the
   * game and SOFT1 only repaints.
   */
  private boolean padDisp_ = false;     // パッド表示中フラグ
  /**
   * Set to sdRomadj_ of the current slot times 6, so it ranges from -30 to 30.
   */
  public int adjust_cycle = 0;        // ＣＰＵ補正値 
  /**
   * Set back to 0 on every ROM load. selectRomSetting cycles it.
   */
  public int change_method = 0;// 描写モード
  //簡易チート関連クラス変数   
  private String cheat_; 
  /**
   * While true, startFrame writes the slot's bytes into RAM or SRAM every frame. A slot can be
   * switched on only while chtK_ is above 0.
   */
  private boolean[] chtSwitch_ = new boolean[NUM_CHEAT]; 
  private String[] chtStr_ = new String[NUM_CHEAT]; 
  /**
   * Target memory for each permanent cheat: 0 selects core.RAM and 1 selects core.SRAM.
   */
  private int[] chtS_ = new int[NUM_CHEAT];
  /**
   * Start address inside the chosen memory. The parsers accept up to 2047 for RAM and 8191 for
   * SRAM, and isCheatInRange checks loaded data against the real array lengths.
   */
  private int[] chtAdr_ = new int[NUM_CHEAT];
  /**
   * Number of bytes to write, from 1 to 4. A value of 0 marks a slot that is empty or failed to
   * parse, which the cheat menu shows as an error when text is present.
   */
  private int[] chtK_ = new int[NUM_CHEAT];
  /**
   * The bytes to write, in address order. The parser stores the last hex pair of the code first,
   * so the code's value ends up low byte first in memory.
   */
  private byte[][] chtDat_ = new byte[NUM_CHEAT][4];
  // 画像系 
  private Image img; 
  /**
   * An off-screen 240 × 240 image used only when the screen is rotated. The frame is drawn into it
   * first, then drawn to the screen through a Graphics that has a flip mode set.
   */
  private Image allImg= null;
  private Graphics allG = null;
  // GIFヘッダ
  private byte[] GIF_HEADER = {
      71,73,70,56,57,97,1,0,1,0,-128,0,0,-1,-1,-1,
      0,0,0,44,0,0,0,0,1,0,1,0,0,2,2,68,1,0,33,-2
  };
  // フォント
  private final Font DEFAULT_FONT = Font.getDefaultFont();
  // 描画用定数
  private final int HEIGHT_LINE = DEFAULT_FONT.getHeight()+1+4;
  /**
   * Text baseline inside a menu row. The rows are HEIGHT_LINE tall, which is the font height plus
   * 5 pixels of padding.
   */
  private final int BASE_LINE = 3 + DEFAULT_FONT.getAscent();
  // グラフィックス
  Graphics g = getGraphics();
      
  // コンストラクタ
  NESCanvas() { 
    // The order of the steps below matters. Settings are read before the first-run check, the page
    // and cursor are derived from sdNo_ before names are read, and the core exists before the
    // optional auto-load uses it.
    setSoftLabel(SOFT_KEY_1, SOFTKEY_ROOT_STR); 
    setBackground(Graphics.getColorOfName(Graphics.BLACK));
    
    // 回転表示用
    allImg = Image.createImage(240, 240);
    allG = allImg.getGraphics();
    
    // If the title image cannot be loaded, the IOException is dropped and img stays null. menu()
    // draws img as the transparent-menu backdrop while no mapper is loaded.
    try{
      MediaImage ml;
      ml = MediaManager.getImage("resource:///title.gif");
      ml.use();
      img = ml.getImage();
    }catch(IOException e){
    }
    // readSP must come first. On a version mismatch it zeroes the whole 1000-byte settings area,
    // and the key, save and adjustment reads that follow then find empty data.
    readSP();
    readSPkeys();
    readSPsaves();
    readSPadjusts();
    // On first run, creates dummy files 001–012.NES and DISKSYS.ROM on the SD card, then saves
    // firstExec_ so this happens only once.
    if(firstExec_==false){
      sdPage_ = 1;
      createSdfiles(sdPage_);
      createDisksysfiles();
      firstExec_ = true;
      writeSP();
    }
    setSoftLabel(SOFT_KEY_2, SOFTKEY_ROM_STR);
    // Reopens the ROM list on the last slot loaded. For example, sdNo_ 15 gives page 2, row 3.
    page_ = sdNo_/NUM_SDROM+1;
    selectSubMenuNo_ = sdNo_%NUM_SDROM;
    readSdromNameSP(page_);
    // Clears the cheat tables before any frame runs, so startFrame finds no slot switched on.
    cheatReset();
    // NES、APU類の生成
    psgi = new PSGi();
    core = new NESCore(this, psgi);
    core.init();
    // The auto-load uses the page_ and selectSubMenuNo_ derived from sdNo_ just above, so it
    // reloads the slot that was used last.
    if(startAndLoad_ == 1) loadRom();
  } 
  
  /**
   * Clears the pacing and FPS counters so timing after a ROM load does not continue from the
   * previous game.
   */
  private final void resetFrame(){
    frame_count = 0;
    last_frame = 0;
    skippedFrameCount = 0;
    lastTime_ = 0;
    startTime_ = 0;
  }
  
  /**
   * Writes every active cheat into core memory, counts the frame, and returns whether this frame
   * should be drawn. With sleep_ 2 the answer depends on a wall-clock schedule; otherwise it
   * depends on frameSkip_.
   */
  public boolean startFrame() {
    //簡易チート開始
    for(int ch=0; ch<NUM_CHEAT; ch++){
      // The cheat bytes are written on every frame, so values the game changes are put back before
      // the next frame runs.
      if(chtSwitch_[ch] == true){
        if(chtS_[ch] == 0){ // RAM
          for(int k=0; k<chtK_[ch]; k++) core.RAM[chtAdr_[ch]+k] = chtDat_[ch][k];
        }else{ // SRAM
          for(int k=0; k<chtK_[ch]; k++) core.SRAM[chtAdr_[ch]+k] = chtDat_[ch][k];
        }
      }
    }
    frame_count++;
    boolean ok;
    // Frame n is due at startTime_ + 16.66666·n ms. For example, with startTime_ = 0 and frame 30
    // due at 500 ms, a time of 480 ms draws the frame and 520 ms skips it.
    if(sleep_ == 2){
      // Every 61st frame it reports how many of the last window's frames were drawn, as 60 minus
      // the skips, and then starts counting skips again.
      if(frame_count % 61 == 0){
        if(!fpsOff_){//fpsOffの判定
          messageStr = (60-skippedFrameCount) + "/60 frames.";
        }
        skippedFrameCount = 0;
      }
      long curTime = System.currentTimeMillis();
      double val = startTime_ + 16.66666*frame_count;
      // If the clock is more than 500 ms ahead of or behind the schedule, the baseline restarts at
      // now. This keeps the schedule from trying to catch up after a pause.
      if(curTime - val > 500 || curTime - val < -500){
        startTime_ = System.currentTimeMillis();
        frame_count = 0;
        last_frame = 0;
      }
      // 予定時刻より前なら描画し、遅れていればスキップ(60回に1回は描画)
      ok = curTime < val;
      if(!ok){
        skippedFrameCount++;
        // Within one 61-frame window, the 60th skipped frame is drawn anyway, so a slow device
        // still updates the screen.
        if(skippedFrameCount == 60) ok = true;
      }
    }else{
      // Draws frames that are multiples of frameSkip_. For example, 5 draws frames 5, 10 and 15.
      ok = (frame_count%frameSkip_) == 0;
    }
    return ok;
  }

  /**
   * Called after each frame. It updates the FPS text every 60 frames, paints at once with the
   * canvas Graphics, and with sleep_ 1 busy-waits to hold the pace.
   */
  public void endFrame() { 
    if(frame_count-last_frame>=60){
      long cur = System.currentTimeMillis();
      // 60 frames divided by the elapsed seconds. For example, 60 frames in 2000 ms gives 60000 /
      // 2000 = 30.
      fps_ = 60000 / (int)(cur - lastTime_);
      last_frame = last_frame + 60;
      lastTime_ = cur;
      if(!fpsOff_){
        if(sleep_ < 2) messageStr = fps_ + "FPS FS=" + frameSkip_;
      }
    }
    // Paints directly rather than calling repaint, so the frame is on screen before the method
    // returns.
    paint(g);
    if(sleep_ == 1){
      // The next target is frameSkip_ frame times after the previous one. For example, frameSkip_
      // 5 gives 1667·5/100 = 83 ms.
      long targetTime = startTime_ + 1667*frameSkip_/100;
      do{
        startTime_ = System.currentTimeMillis();
      }while(targetTime > startTime_);
      long err = startTime_ - targetTime;
      // When the overshoot is under 50 ms, the baseline is set back to the target itself, so small
      // delays do not add up from frame to frame.
      if(err > 0 && err <50) startTime_ -= err;
    }
  }
  
  /**
   * Gives one NES controller bit per call, starting at bit 0. At bit 0 in game mode it samples the
   * keypad once and rebuilds joypad, then each call returns the next bit ORed with the mic value,
   * and the bit index wraps after 8.
   */
  public int readJoyPadBit() {
    int pad = 0;
    // Sampling only at bit 0 keeps all eight bits of one read sequence from the same keypad
    // snapshot. Resetting joypadBit2 lines port 2 up with that snapshot.
    if(joypadBit==0&&mode_==MODE_GAME){
      joypadBit2=0;
      pad = getKeypadState() & skeyMask_;
      int[] bit = new int[8];
      for(int k=0; k<bit.length; k++) {
        int[] key = new int[5];
        // A button counts as pressed if any of its configured key codes is set in pad. Unused
        // slots in key stay 0. For example, "3,20," gives {3,20}, so bit 3 or bit 20 presses A.
        for(int ki=0; ki<keyConfig_[k].length; ki++) key[ki] = (pad >> keyConfig_[k][ki]);
        bit[k] = (key[0]|key[1]|key[2]|key[3]|key[4])&1;
        // Moves the pressed bit to the position that padTbl gives for the current screen rotation.
        bit[k] = bit[k]<<padTbl[flipMode_][k];
      }
      // Advances once per keypad sample. The turbo checks below read its low bits.
      rcount_++;
      if(aHold_ == 1){
        // Hold inverts A, so A reads as pressed while its key is up and as released while it is
        // held.
        bit[0] = bit[0]^1;
      }
      // Turbo drops a pressed A while bit aRen_-1 of rcount_ is clear. Level 1 therefore
      // alternates on every sample, and level 5 gives 16 samples on and 16 off.
      if(aRen_!=0 && bit[0]==1 && (rcount_&(1<<(aRen_-1))) == 0) bit[0] = 0;
      if(bHold_ == 1){
        bit[1] = bit[1]^2;
      }
      // B sits at bit 1 in every padTbl row, so a pressed B has the value 2 here.
      if(bRen_!=0 && bit[1]==2 && (rcount_&(1<<(bRen_-1))) == 0) bit[1] = 0;
      joypad = (bit[0])|(bit[1])|(bit[2])|(bit[3])|(bit[4])|(bit[5])|(bit[6])|(bit[7]);
      //マイク
      joypadMic = 0;
      // Any key whose keypad bit equals mickey_ sets the mic value, separately from the pad
      // mapping.
      if(((pad >> mickey_)&1)==1) joypadMic = 4;
    }
    int mic = joypadMic;
    // With con2p_ 2, port 1 carries only the mic value and the buttons go to port 2.
    if(con2p_!=2) mic |= (((joypad >> joypadBit)&1));
    // The index wraps after 8 reads, so the ninth read samples the keypad again.
    joypadBit=(joypadBit+1)&7;
    return mic;
  }
  /**
   * Returns bits from the joypad snapshot latched by port 1 and never samples the keypad itself.
   * It returns 0 while con2p_ is 0.
   */
  public int readJoyPadBit2() {
    int pad = 0;
    // Only the button bits reach port 2. The mic value is never added here.
    if(con2p_!=0)  pad = ((joypad >> joypadBit2)&1);
    joypadBit2+=1;
    joypadBit2&=7;
    return pad; 
  }
  /**
   * Forces the next port-1 read to take a fresh keypad sample.
   */
  public void resetJoyPad() {
    joypadBit=0;
  }
  /**
   * Restarts port 2 at bit 0 of the current snapshot.
   */
  public void resetJoyPad2() {
    joypadBit2=0;
  }
  
  /**
   * Save-slot file name with a two-digit slot number. For example, slot 3 gives "NO03.SAV".
   */
  public String getSaveFile(int n) { 
    return "NO" + formatNumber(n, 2) + ".SAV";
  } 
  public String getSramSaveFile(){
    return saveFile_;
  }
  /**
   * Draws the text at once in the 16-pixel strip under the 224-line game area, apart from
   * messageStr and the paint cycle. It is used for progress text before blocking work.
   */
  public void setMessage(String s){
    g.lock();
    g.setColor(Graphics.getColorOfName(Graphics.BLACK));
    g.fillRect(0, 224, 240, 16);
    g.setColor(Graphics.getColorOfName(Graphics.WHITE));
    g.drawString(s, 4, 224 + BASE_LINE);
    g.unlock(true);
  }
  /**
   * Only key-press events are handled. In game mode the soft keys and hotkeys are handled here,
   * two capture screens take the raw key code, and every other mode goes to keyPressMenu.
   */
  public void processEvent(int type, int c) {
    if (type != Display.KEY_PRESSED_EVENT) return;
    switch(mode_){
    case MODE_GAME:  
      switch (c) {
        case Display.KEY_SOFT1:
          // The core is asked to sleep before the menu opens, and resumes only when an action
          // later sends REQUEST_START, RESET, LOAD or CHDISK.
          core.request(NESCore.REQUEST_SLEEP,0);
          setSoftLabel(SOFT_KEY_2, SOFTKEY_EXIT_STR);
          messageStr = "";
          mode_ = MODE_MENU_ROOT;
          repaint();
          break;
        case Display.KEY_SOFT2:
          // Values 0, 1, 5 and 6 open a submenu over the paused game with padDisp_ set. Values 2,
          // 3 and 7 act at once, and the remaining values do nothing.
          switch(rSoftkey_){
          case 0:
          case 1:
          case 5:
          case 6: 
            core.request(NESCore.REQUEST_SLEEP,0);
            padDisp_ = true;
            setSoftLabel(SOFT_KEY_2, SOFTKEY_RET_STR);
            if(rSoftkey_ == 0){
              selectSubMenuNo_ = svSubMenuPadNo;
              mode_ = MODE_MENU_BUTTON_SET;
            }else if(rSoftkey_ ==1){
              selectSubMenuNo_ = svSubMenuCheatNo;
              mode_ = MODE_MENU_CHEAT_SET;
            }else if(rSoftkey_ ==5){
              int disk_side = core.get_disk_side();
              selectSubMenuNo_ = (disk_side>0 && disk_side<=4)?disk_side-1:0;
              mode_ = MODE_MENU_DISKSIDE;
            }else if(rSoftkey_ ==6){
              selectSubMenuNo_ = svSubMenuRomsetNo;
              mode_ = MODE_MENU_ROMSET;
            }
            repaint();
            break;
          case 2: //CPUリセット
            boolean ok = true;
            // When reset confirmation is on, the core sleeps while the dialog is up. A "no" sends
            // REQUEST_START to resume it.
            if((confirmMsg_&0x4) != 0){
              core.request(NESCore.REQUEST_SLEEP,0);
              ok = confirm("リセットしますか？");
            }
            if(ok) core.request(NESCore.REQUEST_RESET,0);
            else core.request(NESCore.REQUEST_START,0);
            break;
          case 3:  //サウンド　ON/OFF
            // Sound is toggled and saved at once, and the master volume is sent again along with
            // the enable flag.
            sVol_ = !sVol_;
            setRightSoftkeyLabel();
            writeSP();
            psgi.setSoundEnable(sVol_);
            psgi.setMasterVolume(volValue_);
            break;
          case 7:   // CPU補正値を変更
            core.request(NESCore.REQUEST_SLEEP,0);
            // Steps the slot's adjustment by one and wraps after 5 to -5, so 4 becomes 5 and 5
            // becomes -5. A reset follows so the new adjust_cycle is used.
            sdRomadj_[sdNo_] = (sdRomadj_[sdNo_]<5)?sdRomadj_[sdNo_]+1:-5;
            adjust_cycle = sdRomadj_[sdNo_]*6;
            setRightSoftkeyLabel();
            writeSPadjusts();
            core.request(NESCore.REQUEST_RESET,0);
            break;
          default:
            break;
          }
          break; 
          default:
            // Compares the key against hotkey entries 8–11. Frame skip changes made here do not
            // update svframeSkip_, so they are not saved and are undone the next time settings are
            // entered or a ROM is loaded.
            for(int cate=8; cate<keyConfig_.length; cate++) {
              for(int k=0; k<keyConfig_[cate].length; k++){
                if(c == keyConfig_[cate][k]){
                  switch(cate){
                  case 8:  // ロード画面へ
                    selectSubMenuNo_ = svSubMenuLoadNo;
                    core.request(NESCore.REQUEST_SLEEP,0);
                    mode_ = MODE_MENU_LOAD;
                    setSoftLabel(SOFT_KEY_2, SOFTKEY_ROM_STR);
                    repaint();
                    break;
                  case 9:   // セーブ画面へ
                    selectSubMenuNo_ = svSubMenuSaveNo;
                    core.request(NESCore.REQUEST_SLEEP,0);
                    mode_ = MODE_MENU_SAVE;
                    setSoftLabel(SOFT_KEY_2, SOFTKEY_SAVE_STR);
                    repaint();
                    break;
                  case 10:  // フレームスキップ+1
                    if(frameSkip_ < 30) frameSkip_++;
                    break;
                  case 11:  // フレームスキップ-1
                    if(frameSkip_ > 1) frameSkip_--;
                    break;
                 }
                }
              }
            }
      } 
      break;
    case MODE_MENU_KEYCON_SET:
      keyConfigSet(c);
      break;
    case MODE_MENU_MICKEY_SET:
      // Any key other than SOFT1 becomes the mic key and is saved. SOFT1 returns without changing
      // it.
      if(c!=Display.KEY_SOFT1){
        mickey_ = c;
        writeSP();
      }
      mode_ = MODE_MENU_SETTING;
      repaint();
      break;
    default: 
      keyPressMenu(c);
    break;
    }
  }  
  /**
   * Handles keys in all menu modes. The arrow keys auto-repeat while held, with 700 ms before the
   * first repeat and 180 ms between repeats after that.
   */
  private void keyPressMenu(int c){
    // The first delay before auto-repeat. The arrow loops set it to 180 after one step, and the
    // audio menu reads that as the fast-step signal.
    long timer = 700;
    switch(c){
      // 数字キー
      case Display.KEY_2: 
      case Display.KEY_8:
      case Display.KEY_0:  
      case Display.KEY_1: 
      case Display.KEY_3: 
      case Display.KEY_4: 
      case Display.KEY_5: 
      case Display.KEY_6: 
      case Display.KEY_7:
      case Display.KEY_9: 
      case Display.KEY_ASTERISK:
      case Display.KEY_POUND:
      // Maps the key to a 1-based item number that matches the labels drawn by menu(). Digits use
      // their own key code, 0 means item 10, and * and # use their key code plus one.
      int i;
      switch(c){
        case Display.KEY_0: 
          i = 10;
          break;
        case Display.KEY_ASTERISK:
        case Display.KEY_POUND:
          // This works only because of the relative values of the platform's key constants, with
          // the * and # codes falling just below items 11 and 12.
          i = c+1;  
          break;
        default:
          i = c;
      }
      // A number beyond the list leaves this case through break, so nothing is selected or run.
      if(mode_==MODE_MENU_ROOT){
        if(i>MENU_ROOT.length) break;
        selectMenuNo_ = i-1;
      }else{ 
        if(i>subMenu_.length) break;
        selectSubMenuNo_ = i-1;
      }
      // There is no break here on purpose. A number key moves the cursor, repaints, and then falls
      // into the SELECT handling, so one press selects and runs the item.
      paint(g);
      // 選択
    case Display.KEY_SELECT : 
      switch(mode_){
        case MODE_MENU_ROOT:   // MODE 2 / メインメニュー
          selectMenuRoot();
          break;
        case MODE_MENU_SAVE:   // MODE 3 / セーブ
          save();
          break;
        case MODE_MENU_LOAD:   // MODE 4 / ロード
          // A label that is blank after trim marks an empty slot, so there is nothing to load.
          if(saveStr_[selectSubMenuNo_].trim().equals("")){
            infomsg("有効なデータではありません。");
            break;
          }
          boolean ok1 = true;
          // ロード確認メッセージ
          if((confirmMsg_&0x1) != 0){   
            ok1 = confirm("No." + (selectSubMenuNo_+1) + "\n" 
             + saveStr_[selectSubMenuNo_] + "\nをロードしますか？");
          }
          if(ok1){ 
            messageStr = "データロード中･･･";
            setMessage(messageStr);
            // Save slots are 1-based in the core requests and 0-based in the cursor.
            core.request(NESCore.REQUEST_LOAD,selectSubMenuNo_+1);
            setRightSoftkeyLabel();
            svSubMenuLoadNo = selectSubMenuNo_;
            messageStr = ""; 
            mode_ = MODE_GAME;
          }
          break;
        case MODE_MENU_ROM:  //  MODE 5 / ROM選択
          loadRom();
          break;  
        case MODE_MENU_EXPORT:   // MODE 6 / GIF出力
          if(saveStr_[selectSubMenuNo_].trim().equals("")){
            infomsg("有効なデータではありません。");
            break;
          }
          messageStr = "データGIF出力中･･･";
          setMessage(messageStr);
          exportGIF();
          break;
        case MODE_MENU_IMPORT:   // MODE 7 / GIF読み込み
          messageStr = "データGIF読込中･･･";
          setMessage(messageStr);
          importGIF();
          break;
        case MODE_MENU_SETTING:  //  MODE 8 / 全般設定
          selectMenuSetting();
          break;
        case MODE_MENU_KEYCON:
          setSoftLabel(SOFT_KEY_2,null);
          mode_= MODE_MENU_KEYCON_SET;
          repaint();
          break;
        case MODE_MENU_SOFTKEY:  // MODE 15 / 任意ｷｰ設定
          selectMenuSoftkey();
          break;
        case MODE_MENU_BUTTON_SET:  // MODE 12 / パッド設定
          selectMenuButtonSetting();
          break;
        case MODE_MENU_CHEAT_SET: // MODE 14 / チーﾄ設定
          selectMenuCheatSetting();
          break;
        case MODE_MENU_ROMFILE: // MODE 16 / ROM選択ファイル設定
          selectMenuRomFile();
          break;
        case MODE_MENU_CONFIRM: // MODE 17 / 確認メッセージ設定
          selectMenuConfirm();
          break;
        case MODE_MENU_AUDIO_SET: // MODE 18 / オーディオ詳細設定
          selectAudioSetting();
          break;
        case MODE_MENU_DISKSIDE:   // MODE 19 / Diskサイド
          selectDiskSideSetting();
          break;
        case MODE_MENU_TOOLS:   // MODE 20 / ツール類設定
          selectMenuTools();
          break;
        case MODE_MENU_ROMSET:   // MODE 21 / ROM設定
          selectRomSetting();
          break;
        default:
          break;
      }
      break;
    // 左ボタン
    case Display.KEY_LEFT:
      // Each pass applies one step and repaints, then waits until the delay runs out or every key
      // is released. The loop ends only when no key is held.
      do{
        long keyPressTime = System.currentTimeMillis();
        switch(mode_){
          case MODE_MENU_ROM:
            // Pages wrap, so going left from page 1 jumps to the last page created.
            if(page_>1) page_--;
            else page_ = sdPage_;
            readSdromNameSP(page_);
            break;
          case MODE_MENU_SETTING:
            if(selectSubMenuNo_ == 1){   // フレームスキップ 1-30で循環
              if(frameSkip_ > 1){
                frameSkip_--;
              }else{
                frameSkip_ = 30;
              }
              svframeSkip_ = frameSkip_;
              writeSP();
            }
            break;
          case MODE_MENU_AUDIO_SET:
            if(selectSubMenuNo_>0&&selectSubMenuNo_<6){
              // After the first repeat, fast stepping goes to the next lower multiple of 10. For
              // example, 37 goes to 36/10*10 = 30, then 29 goes to 20, and 5 goes to 0 and wraps
              // to 128.
              if(timer<200){
                instNum_[selectSubMenuNo_-1] = (instNum_[selectSubMenuNo_-1]-1)/10*10;         
              }else{
                instNum_[selectSubMenuNo_-1]--;
              }
              // Tone numbers below 1 wrap to the top of the range, 128.
              if(instNum_[selectSubMenuNo_-1]<1) instNum_[selectSubMenuNo_-1] = 128;
            }else if(selectSubMenuNo_==10){
              // Volume wraps from 10 down to 0 and is then reset to 100.
              volValue_ -= 10;
              if(volValue_<10) volValue_ = 100;
            }else if(selectSubMenuNo_ ==11){
              // The buffer count stops at 1 instead of wrapping.
              if(--sbuf_< 1) sbuf_ = 1;
            }
            break;
        }
        repaint();
        // Each 10 ms poll checks whether the key was released, so a short tap gives exactly one
        // step.
        while((System.currentTimeMillis()-keyPressTime < timer) && (getKeypadState() != 0)){
          try{
            Thread.sleep(10);
          }catch(Exception ee){}
        }
        // Every step after the first waits the shorter repeat delay.
        timer = 180;
      }while(getKeypadState() != 0);
      break;
    // 上ボタン
    case Display.KEY_UP :
      do{
        long keyPressTime = System.currentTimeMillis();
        if(mode_==MODE_MENU_ROOT){
          selectMenuNo_ = incNo(selectMenuNo_, -1,MENU_ROOT.length);
        }else{
          // incNo wraps the cursor at the length of the list that was last painted.
          selectSubMenuNo_ = incNo(selectSubMenuNo_, -1,subMenu_.length);
        }
        repaint();
        while((System.currentTimeMillis()-keyPressTime < timer) && (getKeypadState() != 0)){
          try{
            Thread.sleep(10);
          }catch(Exception ee){}
        }
        timer = 180;
      }while(getKeypadState() != 0);
      break;
    // 右ボタン
    case Display.KEY_RIGHT :
      do{
        long keyPressTime = System.currentTimeMillis();
        switch(mode_){
          case MODE_MENU_ROM:
            if(page_<sdPage_) page_++;
            else page_ = 1;
            readSdromNameSP(page_);
          break;
          case MODE_MENU_SETTING:
            if(selectSubMenuNo_ == 1){   // フレームスキップ 1-30で循環
              if(frameSkip_ < 30){
                frameSkip_++;
              }else{
                frameSkip_ = 1;
              }
              svframeSkip_ = frameSkip_;
              writeSP();
            }
          break;
          case MODE_MENU_AUDIO_SET:
            if(selectSubMenuNo_>0&&selectSubMenuNo_<6){
              if(timer<200){
                // Fast stepping up goes to the next multiple of 10. For example, 37 becomes
                // 47/10*10 = 40, and 125 becomes 130, which is above 128 and wraps to 1.
                instNum_[selectSubMenuNo_-1] = (instNum_[selectSubMenuNo_-1]+10)/10*10;         
              }else{
                instNum_[selectSubMenuNo_-1]++;
              }
              if(instNum_[selectSubMenuNo_-1]>128) instNum_[selectSubMenuNo_-1] = 1;
            }else if(selectSubMenuNo_==10){
              volValue_ += 10;
              // Volume wraps from 100 up to 110 and is then reset to 10, in steps of 10.
              if(volValue_>100) volValue_ = 10;
            }else if(selectSubMenuNo_ ==11){
              if(++sbuf_> 60) sbuf_ = 60;
            }
          break;
        }
        repaint();
        while((System.currentTimeMillis()-keyPressTime < timer) && (getKeypadState() != 0)){
          try{
            Thread.sleep(10);
          }catch(Exception ee){}
        }
        timer = 180;
      }while(getKeypadState() != 0);
      break;
    // 下ボタン
    case Display.KEY_DOWN :
      do{
        long keyPressTime = System.currentTimeMillis();
        if(mode_==MODE_MENU_ROOT){
          selectMenuNo_ = incNo(selectMenuNo_, 1,MENU_ROOT.length);
        }else{
          selectSubMenuNo_ = incNo(selectSubMenuNo_, 1,subMenu_.length);
        }
        repaint();
        while((System.currentTimeMillis()-keyPressTime < timer) && (getKeypadState() != 0)){
          try{
            Thread.sleep(10);
          }catch(Exception ee){}
        }
        timer = 180;
      }while(getKeypadState() != 0);
      break;
  
    // 戻るボタン
    case Display.KEY_SOFT1: 
    // Going back saves the submenu's cursor and returns to its parent screen. Child screens of
    // general settings put the cursor back on the row that opened them.
    if(!padDisp_){
      if(mode_ == MODE_MENU_ROOT){  // MODE 2 / メインメニューからゲームへ戻る
        messageStr = "";
        core.request(NESCore.REQUEST_START,0);
        setRightSoftkeyLabel();
        mode_ = MODE_GAME;
      }else{
        switch (mode_) {

          case MODE_MENU_SAVE: 
            svSubMenuSaveNo = selectSubMenuNo_;
            mode_ = MODE_MENU_ROOT; 
            break; 
          case MODE_MENU_LOAD: 
            svSubMenuLoadNo = selectSubMenuNo_;
            mode_ = MODE_MENU_ROOT; 
            break; 
          case MODE_MENU_IMPORT:
            svSubMenuImportNo = selectSubMenuNo_;
            selectSubMenuNo_ = 1;
            mode_ = MODE_MENU_TOOLS;
            break;
          case MODE_MENU_EXPORT:
            svSubMenuExportNo = selectSubMenuNo_;
            selectSubMenuNo_ = 0;
            mode_ = MODE_MENU_TOOLS;
            break; 
          case MODE_MENU_SETTING:
            svSubMenuSettingNo = selectSubMenuNo_;
            mode_ = MODE_MENU_ROOT; 
            break;
          case MODE_MENU_KEYCON:
            svSubMenuKeyConfNo = selectSubMenuNo_;
            mode_ = MODE_MENU_ROOT; 
            break;
          case MODE_MENU_CHEAT_SET:
            svSubMenuCheatNo = selectSubMenuNo_;
            mode_ = MODE_MENU_ROOT; 
            break;
          case MODE_MENU_BUTTON_SET:
            svSubMenuPadNo = selectSubMenuNo_;
            mode_ = MODE_MENU_ROOT; 
            break;
          case MODE_MENU_DISKSIDE:
            mode_ = MODE_MENU_ROOT;
            break;
          case MODE_MENU_CONFIRM:
            // Rows 11, 9, 6 and 10 here are the settings items that open the confirm, audio, soft
            // key and ROM-file screens.
            selectSubMenuNo_=11;
            mode_ = MODE_MENU_SETTING;
            break;
          case MODE_MENU_AUDIO_SET:
            selectSubMenuNo_ = 9;
            mode_ = MODE_MENU_SETTING;
            // Audio changes take effect only here, when the screen is left: they are sent to PSGi
            // and saved together.
            setSoundParms();
            writeSP();
            break;  
          case MODE_MENU_SOFTKEY:
            selectSubMenuNo_ = 6;
            mode_ = MODE_MENU_SETTING;
            break; 
          case MODE_MENU_ROMFILE:
            selectSubMenuNo_ = 10;
            mode_ = MODE_MENU_SETTING;
            break;
          case MODE_MENU_TOOLS:
            svSubMenuToolNo = selectSubMenuNo_;
            mode_ = MODE_MENU_ROOT;
            break;
          case MODE_MENU_ROMSET:
            // Back from the ROM settings screen keeps mode_ unchanged and only repaints.
            repaint();
            break;
          default:
            mode_ = MODE_MENU_ROOT;
        }
        // The root menu shows the exit label on the right soft key, and the other screens clear
        // it.
        if(mode_ == MODE_MENU_ROOT) setSoftLabel(SOFT_KEY_2, SOFTKEY_EXIT_STR);
        else setSoftLabel(SOFT_KEY_2, null);
      }
      padDisp_ = false;
    }
      repaint();
      break;
    // 終了ボタン
    case Display.KEY_SOFT2:  
      switch (mode_) {
        case MODE_MENU_ROOT:  // MODE 2 / メインメニュー
          boolean ok = true;
          // The exit confirmation asks only when bit 0x8 is set.
          if((confirmMsg_&0x8) !=0) ok = confirm("終了しますか？");
          if(ok){
          core.request(NESCore.REQUEST_STOP,0);
          // Busy-waits until the core reports that it no longer exists, so the application
          // terminates only after the emulation has stopped.
          while (core.exist == true){
            
          }
          IApplication.getCurrentApp().terminate();
          }
          break; 
        case MODE_MENU_LOAD:  //  MODE 4 / ロード
          // Opens the IME on the slot's label for renaming. The text entered comes back through
          // processIMEEvent in load mode.
          if(saveStr_[selectSubMenuNo_].trim().equals("")==false) imeOn(saveStr_[selectSubMenuNo_].trim(),0,2);
          break;
        case MODE_MENU_SAVE:  //  MODE 3 / セーブ (デリート)
        // Deletes the slot's NOxx.SAV file, blanks its label and saves that label. An empty slot
        // is ignored. This confirmation is always asked, whatever confirmMsg_ holds.
        if(saveStr_[selectSubMenuNo_].trim().equals("")==false){
          if(confirm("No."+(selectSubMenuNo_+1)+"\n" +
           saveStr_[selectSubMenuNo_]+"\nを削除しますか？")){
            messageStr = "データ削除中･･･";
            setMessage(messageStr);
            SDbinding sd = new SDbinding();
            String fn = "NO" + formatNumber(selectSubMenuNo_+1, 2) + ".SAV";
            sd.deleteFile(fn); 
            saveStr_[selectSubMenuNo_] = ""; 
            writeSPsaves(selectSubMenuNo_);
            messageStr = "";
            repaint();
          }
        }
          break;
        case MODE_MENU_ROM:   //  MODE 5 / ROM選択
          // Renames the selected ROM slot. processIMEEvent pads the name and stores it under its
          // absolute slot.
          imeOn(sdRomnm_[selectSubMenuNo_].trim(),0,2);
          break;
        case MODE_MENU_SETTING:  //  MODE 8 / 全般設定
          // Switches between the two menu colour schemes, 0 and 1.
          menuBGcolor_ = (menuBGcolor_+1)&1;
          writeSP();
          repaint();
          break; 
        case MODE_MENU_KEYCON: // MODE 10 / キー設定
          // Empties every key entry, so every keyConfig_ array has length 0 and no key maps to
          // anything. Because entry 0 is then empty, readSPkeys restores the default bindings at
          // the next start.
          if(confirm("キー設定をクリアしますか？")){
            for(int k=0;k<keyConfig_.length;k++) {
              keyconStr_[k] = "";
              keyStr2Vector(k);
            }
            writeSPkeys();
          } 
          break;
        case MODE_MENU_CHEAT_SET: //  MODE 14 / チート設定
          // Acts only when the screen was opened from a game. It puts back the right soft key
          // label and resumes the core.
          if(padDisp_){   // パッド画面からのボタン
            if(rSoftkey_ ==0){
              svSubMenuPadNo = selectSubMenuNo_;
              setSoftLabel(SOFT_KEY_2, SOFTKEY_PAD_STR);
            }else if(rSoftkey_ == 1){
              svSubMenuCheatNo = selectSubMenuNo_;
              setSoftLabel(SOFT_KEY_2, SOFTKEY_CHEAT_STR);
            }else if(rSoftkey_ ==5){
              setSoftLabel(SOFT_KEY_2, SOFTKEY_DISK_STR);
            }
            padDisp_ = false;
            core.request(NESCore.REQUEST_START,0);
            mode_ = MODE_GAME;
            repaint();
          }
          break;
        case MODE_MENU_BUTTON_SET: // MODE 12 / パッド設定
        case MODE_MENU_DISKSIDE: // MODE 19 / ディスク交換
          if(padDisp_){   // パッド画面からのボタン
            if(rSoftkey_ ==0){
              svSubMenuPadNo = selectSubMenuNo_;
              setSoftLabel(SOFT_KEY_2, SOFTKEY_PAD_STR);
            }else if(rSoftkey_ == 1){
              svSubMenuCheatNo = selectSubMenuNo_;
              setSoftLabel(SOFT_KEY_2, SOFTKEY_CHEAT_STR);
            }else if(rSoftkey_ ==5){
              setSoftLabel(SOFT_KEY_2, SOFTKEY_DISK_STR);
            }
            padDisp_ = false;
            core.request(NESCore.REQUEST_START,0);
            mode_ = MODE_GAME;
            repaint();
          }
          break;
        case MODE_MENU_ROMSET:
          // When opened from a game, this always asks whether to reset, whatever confirmMsg_
          // holds, so a changed cycle adjustment can take effect.
          if(padDisp_){   // パッド画面からのボタン
            svSubMenuRomsetNo = selectSubMenuNo_;
            setSoftLabel(SOFT_KEY_2, SOFTKEY_ROMSET_STR);
            padDisp_ = false;
            // A reset applies the new settings. Declining resumes the game without a reset.
            if(confirm("リセットしますか？")){
             core.request(NESCore.REQUEST_RESET,0);
            }else{
               core.request(NESCore.REQUEST_START,0);
            }
            mode_ = MODE_GAME;
            repaint();
          } 
        break;        
        default:
          break;
      }
      break;
    }
  }
  /**
   * Only committed IME text is handled. The text is sent on by mode_ to a ROM name, a save label,
   * cheat codes, or a ROM-name import.
   */
  public void processIMEEvent(int id,String str) { 
    if(id != IME_COMMITTED) return;
    switch(mode_){
      case MODE_MENU_ROM:
        // Names are padded or cut to 30 bytes and stored under the absolute slot. For example,
        // page 2, row 0 is slot 12.
        str = formatSpace(str,SIZE_ROM_NAME);
        sdRomnm_[selectSubMenuNo_] = str;
        writeSdromNameSP((page_-1)*NUM_SDROM+selectSubMenuNo_, str);
        repaint();
        break;  
      case MODE_MENU_LOAD:
        // Empty text leaves the existing label unchanged.
        if(!str.equals("")){
          str = formatSpace(str,SIZE_SAVE_NAME);
          saveStr_[selectSubMenuNo_] = str;
          writeSPsaves(selectSubMenuNo_);
          repaint();
        }
      break; 
      case MODE_MENU_CHEAT_SET:
        // Starts as an error and is cleared once some code has been applied or stored.
        int ery = 1;
        String cht="";
        // Each line of a one-time cheat is applied to memory once, at once. Processing stops at
        // the first line that is too short, out of range or malformed, and the lines before it
        // stay written. The error alert appears only when no line was applied.
        if(selectSubMenuNo_ == 0){
          cheat_ = str;
          if(str.equals("")) break;  
          if(str.length() >= 10){
            // One code per line, with at most SIZE_SP_KEYS lines taken.
            String[] cd = split(str, '\n', SIZE_SP_KEYS);
            for(int y=0; y<cd.length; y++){
              cht = cd[y];
              if(cd[y].length() >= 10){
                try{
                  // Layout of a code: character 0 is the memory (0 RAM, 1 SRAM), characters 1–4
                  // are a hex address, character 6 is the byte count, and the hex data starts at
                  // character 8. Characters 5 and 7 are not checked.
                  int _s = Integer.parseInt(cd[y].substring(0, 1),16);
                  int _adr = Integer.parseInt(cd[y].substring(1, 5),16);
                  int _k = Integer.parseInt(cd[y].substring(6, 7),16);
                  // The length must cover two hex digits for each byte. For example, a count of 2
                  // needs at least 12 characters.
                  if(_k>0 && _k<5 && cd[y].length() >= 8+_k*2){
                    if(_s == 0){ // RAM
                      if(_adr>=0 && (_adr+_k-1)<=2047){
                        // Writes the last hex pair first. For example, "0012A-2-BEEF" sets
                        // RAM[0x12A]=0xEF and RAM[0x12B]=0xBE.
                        for(int u=0; u<_k; u++){
                          core.RAM[_adr+u] = ((byte)Integer.parseInt(cd[y].substring(8+(_k-1-u)*2, 10+(_k-1-u)*2),16));
                        }
                        ery = 0;
                      }else{
                        break;   // 範囲エラー
                      }
                    }else if(_s == 1){ // SRAM
                      if(_adr>=0 && (_adr+_k-1)<=8191){
                        for(int u=0; u<_k; u++){
                          core.SRAM[_adr+u] = ((byte)Integer.parseInt(cd[y].substring(8+(_k-1-u)*2, 10+(_k-1-u)*2),16));
                        }
                        ery = 0;
                      }else{
                        break;   // 範囲エラー
                      }
                    }else{
                      break;   // 不明エラー
                    }
                  }else{
                    break;   // 文字列不足エラー
                  }
                }catch(Exception e){
                  break;   // 文字列フォーマットエラー
                }
              }else{
                break;   // 文字列不足エラー
              }
            }
          }else{
            // Text under 10 characters cannot hold a code, so it is kept only for the error alert.
            cht = str;
          }
        }else{
          // Rows 4, 6 and 8 hold the text of slots 1–3. Row 2 falls through to slot 0.
          int ch = 0;
          switch(selectSubMenuNo_){
            case 4:
              ch = 1;
              break;
            case 6:
              ch = 2;
              break;
            case 8:
              ch = 3;
              break;
          }
          // Empty text clears the slot and turns it off, and no error is shown.
          if(str.equals("")){
            chtSwitch_[ch] = false;
            chtK_[ch] = 0;
            chtStr_[ch] = "";
            repaint();
            break;
          }
          chtStr_[ch] = str;
          cht = str;
          if(str.length() >= 10){
            try{
              chtS_[ch] = Integer.parseInt(str.substring(0, 1),16);
              chtAdr_[ch] = Integer.parseInt(str.substring(1, 5),16);
              chtK_[ch] = Integer.parseInt(str.substring(6, 7),16);
              // A permanent code is only checked and stored here. startFrame writes it to memory
              // each frame while its switch is on.
              if(chtK_[ch]>0 && chtK_[ch]<5 && str.length() >= 8+chtK_[ch]*2 && (chtS_[ch] == 0 || chtS_[ch] == 1)){
                if(chtS_[ch] == 0){ // RAM
                  if(chtAdr_[ch]>=0 && (chtAdr_[ch]+chtK_[ch]-1)<=2047){
                    for(int u=0; u<chtK_[ch]; u++){
                      // Bytes are stored in the same reversed order that the one-time path writes
                      // them in.
                      chtDat_[ch][u] = ((byte)Integer.parseInt(str.substring(8+(chtK_[ch]-1-u)*2, 10+(chtK_[ch]-1-u)*2),16));
                    }
                    ery = 0;
                  }
                }else if(chtS_[ch] == 1){ // SRAM
                  if(chtAdr_[ch]>=0 && (chtAdr_[ch]+chtK_[ch]-1)<=8191){
                    for(int u=0; u<chtK_[ch]; u++){
                      chtDat_[ch][u] = ((byte)Integer.parseInt(str.substring(8+(chtK_[ch]-1-u)*2, 10+(chtK_[ch]-1-u)*2),16));
                    }
                    ery = 0;
                  }
                }
              }
            }catch(Exception e){// 文字列フォーマットエラー
            }
          }
          // A code that fails leaves chtK_ at 0, so the menu shows it as an error and it cannot be
          // switched on.
          if(ery != 0){
            chtSwitch_[ch] = false;
            chtK_[ch] = 0;
          }else chtSwitch_[ch] = true;
        }
        // Shows the line that failed, or the whole text if it was too short.
        if(ery != 0) alert("チートコードエラー\n" + cht);
        repaint();
        break;
      case MODE_MENU_ROMFILE:
        // Row 3 is ROM-name import. It writes one name per line from the start of the ROM-name
        // area and replaces the names of slot 0 onward.
        if(selectSubMenuNo_ == 3){
          if(!str.equals("")){   // ROM名称設定
            messageStr = "ROM名称インポート中･･･";
            repaint();
            String[] res = split(str, '\n', SIZE_SP_KEYS);
            DataOutputStream sOut = null;
            try{
              // Opens the space for all 20 pages, but the loop below writes only as many names as
              // the pages that exist.
              sOut = Connector.openDataOutputStream("scratchpad:///0;pos=" + SIZE_SP_SETTING + ",length=" + NUM_SDROM*SIZE_ROM_NAME*MAX_SDROM_PAGE);
              // For example, with sdPage_ 2 at most 24 lines are written, and any extra lines are
              // dropped.
              for(int y=0; y<res.length && y<=(NUM_SDROM*sdPage_)-1; y++){
                sOut.write(formatSpace(res[y], SIZE_ROM_NAME).getBytes());
              }
              sOut.flush();
            }catch(Exception e){
              alert("err writeInportSP: " + e);
            }finally{
              try{sOut.close(); sOut = null;}catch(Exception e){};
            }
            messageStr = "";
          }
        }
        repaint();
        break;
    }
  } 
  /**
   * In game mode it copies the frame buffer to the screen, directly or through the rotated buffer,
   * and draws messageStr once. Menus are handled by paintMenu. Any exception from drawing is
   * dropped.
   */
  public void paint(Graphics g) { 
    try{
      if(mode_==MODE_GAME){ 
          if(flipMode_ == 0){
            // The frame is centred across the canvas width. On a canvas 240 pixels wide, x is -8,
            // so 8 columns are lost on each side.
            g.setRGBPixels((getWidth()-256)/2, 0, 256, 224, fb, 0);
            if(messageStr!=null){
              g.setColor(Graphics.getColorOfName(Graphics.BLACK));
              g.fillRect(0, 224, 240, 16);
              g.setColor(Graphics.getColorOfName(Graphics.WHITE));
              g.drawString(messageStr, 4, 224 + BASE_LINE);
              // Clearing it after one draw means the status strip is drawn again only when new
              // text is set.
              messageStr = null;
            }
          }else{
            switch(flipMode_){
              case 1:
                g.setFlipMode(5); // 右90°
                break;
              case 2:
                g.setFlipMode(3); // 180°
                break;
              case 3:
                g.setFlipMode(4); // 左90°
                break;
            }
            // The frame goes to the off-screen image first, then the whole image is drawn through
            // g with the flip mode chosen above.
            allG.setRGBPixels((getWidth()-256)/2, 0, 256, 224, fb, 0);
            if(messageStr!=null){
              allG.setColor(Graphics.getColorOfName(Graphics.BLACK));
              allG.fillRect(0, 224, 240, 16);
              allG.setColor(Graphics.getColorOfName(Graphics.WHITE));
              allG.drawString(messageStr, 4, 224 + BASE_LINE);
              messageStr = null;
            }
            // allImg is drawn with g, which now has the flip mode set, so it comes out rotated.
            g.drawImage(allImg, 0, 0);
          }
      }else{
        paintMenu(g);
      }
    }catch(Exception e){
    }
  } 
  // メニュー表示用paint()
  private void paintMenu(Graphics g) {
    // Drawing happens between lock and unlock so the menu appears all at once. Each branch
    // rebuilds subMenu_ so the key handlers see the current list.
    g.lock();
    switch(mode_){
      case MODE_MENU_ROOT:
        menu(g,"メインメニュー", MENU_ROOT,selectMenuNo_);
        break;  
      case  MODE_MENU_LOAD:
      case  MODE_MENU_SAVE:
      case  MODE_MENU_EXPORT:
      case  MODE_MENU_IMPORT:
        String title = "";
        switch(mode_){
          case  MODE_MENU_LOAD:
            title = "データロード";
            break;
          case  MODE_MENU_SAVE:
            title = "データセーブ";
            break;
          case  MODE_MENU_EXPORT:
            title = "データGIF出力";
            break;
          case  MODE_MENU_IMPORT:
            title = "データGIF読込";
            break;
        } 
        // For these four screens subMenu_ is the same array as saveStr_, so the list always shows
        // the current labels.
        subMenu_ = saveStr_;
        menu(g,title, subMenu_,selectSubMenuNo_); 
        break;
      case  MODE_MENU_ROM: 
        subMenu_ = sdRomnm_;
        menu(g,"ROM選択 (PAGE "+page_+"/"+sdPage_+")",subMenu_,selectSubMenuNo_);
        break; 
      case  MODE_MENU_SETTING:
        // The FPS flag is stored negated, so it is flipped into an index where fpsOff_ false shows
        // "ON".
        int n1 = 0;   if(fpsOff_==false) n1 = 1;
        int n2 = 0;   if(alpha_==true) n2 = 1;
        subMenu_ = new String[]{ 
          "FPS情報表示         : " + ON_OFF_STR[n1],
          "フレームスキップ    : "+frameSkip_,
          "速度調整(約60FPS)   : " + FRAMES_STR[sleep_],
          "起動時前回ROM読込   : " + ON_OFF_STR[startAndLoad_],
          "ゲーム画面の回転    : " + FLIPMODE_STR[flipMode_],
          "サウンド出力        : " + SOFTKEY_SOUND_STR[sVol_?1:0].trim(),
          "右ソフトキーの機能  : " + SOFTKEY_STR[rSoftkey_],
          "マイクキー設定      : "+mickey_,
          "メニューの透明化    : " + ON_OFF_STR[n2],
          "オーディオ詳細設定",
          "ROMファイル設定",
          "確認メッセージ設定"
        }; 
        menu(g,"全般設定",subMenu_,selectSubMenuNo_);
        break; 
      case MODE_MENU_KEYCON: 
        subMenu_ = MENU_KEYCON;
        menu(g,"キー設定",subMenu_,selectSubMenuNo_);
        break;
      case MODE_MENU_KEYCON_SET:
        keyConfigWindow(g);
        break;
      case MODE_MENU_BUTTON_SET: 
        subMenu_ = new String[]{ 
          "Aボタンの連射       : " + RSPEED_STR[aRen_],
          "Aボタンのホールド   : " + ON_OFF_STR[aHold_],
          "Aボタンの連射＋ホールド",
          "Bボタンの連射       : " + RSPEED_STR[bRen_],
          "Bボタンのホールド   : " + ON_OFF_STR[bHold_],
          "Bボタンの連射＋ホールド",
          "マルチパッド機能    : " + CTRL_STR[con2p_]
        }; 
        menu(g,"パッド機能設定",subMenu_,selectSubMenuNo_);
        break;
      case MODE_MENU_MICKEY_SET:
        micKeyConfigWindow(g);
        break;
      case MODE_MENU_CHEAT_SET:
        int[] onoff = new int[NUM_CHEAT];
        String[] errMark = new String[NUM_CHEAT];
        for(int u=0; u<NUM_CHEAT; u++){
           if(chtSwitch_[u] == true) onoff[u] = 1;  else onoff[u] = 0;
           // Text that is present with chtK_ at 0 means the code failed to parse, so an error mark
           // is shown before it.
           if(chtK_[u] == 0 && chtStr_[u].equals("") == false)  errMark[u] = "(ｴﾗｰ)";  else errMark[u] = "";
        }
        subMenu_ = new String[]{
          "一時的に書換え",
          "常に書換え#1        : " + ON_OFF_STR[onoff[0]],
          " → " + errMark[0] + formatSpace(chtStr_[0],SIZE_ROM_NAME),
          "常に書換え#2        : " + ON_OFF_STR[onoff[1]],
          " → " + errMark[1] + formatSpace(chtStr_[1],SIZE_ROM_NAME),
          "常に書換え#3        : " + ON_OFF_STR[onoff[2]],
          " → " + errMark[2] + formatSpace(chtStr_[2],SIZE_ROM_NAME),
          "常に書換え#4        : " + ON_OFF_STR[onoff[3]],
          " → " + errMark[3] + formatSpace(chtStr_[3],SIZE_ROM_NAME),
          "チートコードの読込",
          "チートコードの保存"
        };
        menu(g,"簡易チート",subMenu_,selectSubMenuNo_);
        break;
      case MODE_MENU_SOFTKEY:
        subMenu_ = SOFTKEY_STR;
        menu(g,"右ソフトキーの機能 : " + SOFTKEY_STR[rSoftkey_],subMenu_,selectSubMenuNo_);
        break;
      case MODE_MENU_ROMFILE:
        subMenu_ = new String[]{
          "SDファイル作成(+1ページ)",
          "SDファイル削除(-1ページ)",
          "ROM名称のエクスポート",
          "ROM名称のインポート",
          "SDカード空き容量の確認"
        };
        menu(g,"ROMファイル設定 : 現在 "+sdPage_+"PAGE",subMenu_,selectSubMenuNo_);
        break;
      case MODE_MENU_CONFIRM:
        subMenu_ = new String[]{
          "データロード時      : " + ON_OFF_STR[confirmMsg_&0x1],
          "データセーブ時      : " + ON_OFF_STR[(confirmMsg_&0x2)>>1],
          "リセット時          : " + ON_OFF_STR[(confirmMsg_&0x4)>>2],
          "終了時              : " + ON_OFF_STR[(confirmMsg_&0x8)>>3],
          "チート読込時        : " + ON_OFF_STR[(confirmMsg_&0x10)>>4],
          "チート保存時        : " + ON_OFF_STR[(confirmMsg_&0x20)>>5],
          "上記すべて"
        };
        menu(g,"確認メッセージ設定",subMenu_,selectSubMenuNo_);
        break;
      case MODE_MENU_AUDIO_SET:
        subMenu_ = new String[]{
          "音色切替(要再読込)  : " + SOUND_STR[sound_],
          "1/8 Pulse Tone      : " + instNum_[0],
          "1/4 Pulse Tone      : " + instNum_[1],
          "1/2 Pulse Tone      : " + instNum_[2],
          "Triangle Tone       : " + instNum_[3],
          "Noise Tone          : " + instNum_[4],
          "Ch1-矩形波出力      : " + ON_OFF_STR[sCh1Off_?0:1],
          "Ch2-矩形波出力      : " + ON_OFF_STR[sCh2Off_?0:1],
          "Ch3-三角波出力      : " + ON_OFF_STR[sCh3Off_?0:1],
          "Ch4-ノイズ出力      : " + ON_OFF_STR[sCh4Off_?0:1],
          "音量設定値          : "+ volValue_+ "%",
          "サウンドバッファ数  : "+ sbuf_
        };
        menu(g,"オーディオ詳細設定",subMenu_,selectSubMenuNo_);
        break;
      case MODE_MENU_DISKSIDE:
        subMenu_ = new String[]{
          "1st Disk Side-A",
          "1st Disk Side-B",
          "2nd Disk Side-A",
          "2nd Disk Side-B"
        };
        menu(g,"ディスク交換",subMenu_,selectSubMenuNo_);
        break;
      case MODE_MENU_TOOLS:
        subMenu_ = new String[]{
          "データGIF出力",
          "データGIF読込",
          "画面保存"
        };
        menu(g,"ツール", subMenu_, selectSubMenuNo_);
        break;
      case MODE_MENU_ROMSET:
        // Shows the loaded ROM's name with its 0-based slot, the core's base cycle value, and the
        // slot's adjustment times 6.
        String rom = curRom_+"["+sdNo_+"]";
       String Cpu_Cycl =""+core.get_default_cycle_line();
       if(Cpu_Cycl==""){
       Cpu_Cycl = "0000";
       }
       String adjust ="";
       // A negative adjustment is shown with its sign flipped after a minus. For example, -2 is
       // shown as "base - (12)".
       if(sdRomadj_[sdNo_]>=0){
         adjust = (""+Cpu_Cycl+" + ("+sdRomadj_[sdNo_]*6+")");
          }else{
             adjust = (""+Cpu_Cycl+" - ("+sdRomadj_[sdNo_]*-6+")");
          }
         subMenu_ = new String[]{
          "ROM名           : " + rom,
          "マッパー番号    : "+ core.mapper_no,
          "サイクル数      : " + adjust,
      "描写モード      : " + RENDERMODE_STR[change_method]
        };
        menu(g,"ROM設定",subMenu_,selectSubMenuNo_);
        break;
      }
    // The bottom strip is cleared on every menu paint. Text is drawn there only while messageStr
    // is non-null.
    g.setColor(Graphics.getColorOfName(Graphics.BLACK));
    g.fillRect(0, 224, 240, 16);
    if(messageStr!=null){
      g.setColor(Graphics.getColorOfName(Graphics.WHITE));
      g.drawString(messageStr, 4, 224 + BASE_LINE);
    }
    // Unlocking with true shows everything drawn since lock.
    g.unlock(true);
  }
  
  // メニュー表示
  private void menu(Graphics g, String title, String[] item, int no) {
    // Draws a title bar and one HEIGHT_LINE row per item, starting at row 1, and highlights the
    // item at index no. The row labels match keyPressMenu's number keys: [1]–[9], then [0], [*]
    // and [#].
    g.setFont(DEFAULT_FONT);
    // A transparent menu draws a backdrop first: the title image while no mapper is loaded,
    // otherwise the last frame. It then fills with a colour whose alpha is 207.
    if (alpha_) {
      if(core.mapper == null) g.drawImage(img, 0, 0);
      else g.setRGBPixels((getWidth()-256)/2, 0, 256, 224, fb, 0);
      if(menuBGcolor_ == 0) g.setColor(Graphics.getColorOfRGB(0, 0, 68, 207));
      else g.setColor(Graphics.getColorOfRGB(34, 34, 34, 207));
    }else{
      if(menuBGcolor_ == 0) g.setColor(Graphics.getColorOfRGB(0, 0, 85));
      else g.setColor(Graphics.getColorOfRGB(51, 51, 51));
    }
    // メニュー
    g.fillRect(0, HEIGHT_LINE, getWidth(), getHeight()-HEIGHT_LINE-16);
    // タイトル
    if(menuBGcolor_ == 0) g.setColor(Graphics.getColorOfRGB(85, 85, 170));
    else g.setColor(Graphics.getColorOfRGB(136, 136, 136));
    g.fillRect(0, 0, getWidth(), HEIGHT_LINE);
    g.setColor(Graphics.getColorOfName(Graphics.BLACK));
    // Four black copies offset by one pixel, with a white copy on top, give the title an outline.
    g.drawString(title, 2, BASE_LINE);
    g.drawString(title, 3, BASE_LINE-1);
    g.drawString(title, 4, BASE_LINE);
    g.drawString(title, 3, BASE_LINE+1);
    g.setColor(Graphics.getColorOfName(Graphics.WHITE));
    g.drawString(title, 3, BASE_LINE); 
    // Items past row 12 get the label "[-]" because no key selects them directly.
    for(int k=0; k<item.length; k++){
      if(k==no){
        if(menuBGcolor_ == 0) g.setColor(Graphics.getColorOfRGB(221, 221, 255));
        else g.setColor(Graphics.getColorOfRGB(221, 221, 221));
        g.fillRect(0, HEIGHT_LINE*(k+1), getWidth(), HEIGHT_LINE);
        if(menuBGcolor_ == 0) g.setColor(Graphics.getColorOfRGB(0, 0, 136));
        else g.setColor(Graphics.getColorOfRGB(0, 0, 0));
      }else{
        g.setColor(Graphics.getColorOfName(Graphics.WHITE));
      }
      String str;
      // (k+1)%10 makes item index 9 read "[0]", which matches the 0 key selecting item 10.
      if(k<10) str = "[" + ((k+1)%10) + "] ";
      else{
        switch(k){
          case 10: 
            str = "[*] "; 
            break;
          case 11:
            str = "[#] "; 
            break;
          default:
            str = "[-] "; 
        }
      }
      String s = "";
      if(mode_==MODE_MENU_ROM){
        // ROM rows add the absolute file number. For example, page 2, row 0 shows "013".
        s = formatNumber((page_-1)*NUM_SDROM+k+1,3) + " ";
      }
      str += s;
      str += item[k];
      g.drawString(str, 4, HEIGHT_LINE*(k+1)+BASE_LINE);
    }
  }
    
  /**
   * Prompt drawn while keyConfigSet waits for a key. It shows the entry's current key list.
   */
  private void keyConfigWindow(Graphics g){
    if(menuBGcolor_ == 0) g.setColor(Graphics.getColorOfRGB(0, 0, 85));
    else g.setColor(Graphics.getColorOfRGB(51, 51, 51));
    // メインウィンドウ
    g.fillRect(0, 0, getWidth(), getHeight() - 16);
    g.setColor(Graphics.getColorOfName(Graphics.WHITE));
    g.drawString(MENU_KEYCON[selectSubMenuNo_] + " に割り当てるキーを",10,50);
    g.drawString("押してください。",10,50+HEIGHT_LINE);
    g.drawString("現在値:"+keyconStr_[selectSubMenuNo_], 10, 50+HEIGHT_LINE*2);
  }
  
  /**
   * Prompt drawn while waiting for the mic key. It shows the current mickey_ value.
   */
  private void micKeyConfigWindow(Graphics g){
    if(menuBGcolor_ == 0) g.setColor(Graphics.getColorOfRGB(0, 0, 85));
    else g.setColor(Graphics.getColorOfRGB(51, 51, 51));
    // メインウィンドウ
    g.fillRect(0, 0, getWidth(), getHeight() - 16);
    g.setColor(Graphics.getColorOfName(Graphics.WHITE));
    g.drawString("マイク機能に割り当てるキーを", 10,50);
    g.drawString("押してください。",10,50+HEIGHT_LINE);
    g.drawString("現在値:"+mickey_,10,50+HEIGHT_LINE*2);
  }
  
  /**
   * Opens the chosen main-menu item, set as a 1-based number from selectMenuNo_. Most items switch
   * to a submenu and restore its saved cursor. Reset goes straight back to the game.
   */
  private void selectMenuRoot(){
    boolean ok = true;
    switch(selectMenuNo_+1){
      case 1:  //  MODE 5 / ROM選択
        setSoftLabel(SOFT_KEY_2, SOFTKEY_ROM_STR);
        page_ = sdNo_/NUM_SDROM+1;
        selectSubMenuNo_ = sdNo_%NUM_SDROM;
        readSdromNameSP(page_);
        mode_ = MODE_MENU_ROM; 
        break;
      case 2: 
        selectSubMenuNo_ = svSubMenuLoadNo;
        setSoftLabel(SOFT_KEY_2, SOFTKEY_ROM_STR);
        mode_ = MODE_MENU_LOAD; 
        break;
      case 3: 
        selectSubMenuNo_ = svSubMenuSaveNo;
        setSoftLabel(SOFT_KEY_2, SOFTKEY_SAVE_STR);
        mode_ = MODE_MENU_SAVE; 
        break;
      case 4:  // リセット
        if((confirmMsg_&0x4)!=0) ok = confirm("リセットしますか？");
        if(ok){
          core.request(NESCore.REQUEST_RESET,0);
          setRightSoftkeyLabel();
          mode_ = MODE_GAME;
        }
        break;
      case 5: 
        selectSubMenuNo_ = svSubMenuSettingNo;
        // Entering settings throws away frame skip changes made in game and shows the saved value
        // again.
        frameSkip_ = svframeSkip_;
        setSoftLabel(SOFT_KEY_2, null);
        mode_ = MODE_MENU_SETTING; 
        break;
      case 6: 
        selectSubMenuNo_ = svSubMenuKeyConfNo;
        setSoftLabel(SOFT_KEY_2, SOFTKEY_KEYSET_STR);
        mode_ = MODE_MENU_KEYCON;
        break;
      // パッド設定
    case 7: 
        selectSubMenuNo_ = svSubMenuPadNo;
        setSoftLabel(SOFT_KEY_2, null);
        mode_ = MODE_MENU_BUTTON_SET;
        break;
    case 8:   //ディスク交換
        setSoftLabel(SOFT_KEY_2, null);
        int disk_side = core.get_disk_side();
        selectSubMenuNo_ = (disk_side>0 && disk_side<=4)?disk_side-1:0;
        mode_ = MODE_MENU_DISKSIDE;
        break;
    case 9: 
        selectSubMenuNo_ = svSubMenuCheatNo;
        setSoftLabel(SOFT_KEY_2, null);
        mode_ = MODE_MENU_CHEAT_SET;
        break;
    case 10:
        selectSubMenuNo_ = svSubMenuToolNo;
        setSoftLabel(SOFT_KEY_2, null);
        mode_ = MODE_MENU_TOOLS;
        break;
     // After the version dialog, this falls into default, so mode_ is unchanged and the main menu
     // is painted again.
     case 11:  // Ver.Info
          infomsg(VERSION_STR);
      default: 
      break;
    }
    repaint();
  }
  /**
   * Toggles and cycles are saved at once with writeSP. Rows 7, 8, 10, 11 and 12 open a capture
   * screen or a submenu instead.
   */
  private void selectMenuSetting(){
    switch(selectSubMenuNo_+1){
    case 1:
      fpsOff_ = !fpsOff_;
       writeSP();
      break; 
    case 2:  //フレームスキップ
      if(frameSkip_ <30) frameSkip_++;
      else frameSkip_ = 1;
      svframeSkip_ = frameSkip_;
      writeSP();
      break; 
    case 3:   // フレーム調整
      if(sleep_ < 2) sleep_++;
      else sleep_ = 0;
      writeSP();
      break; 
    case 4:   // 起動時ロード
      startAndLoad_ = (startAndLoad_+1)&1; 
      writeSP();
      break;  
    case 5:   // 画面回転
      if(flipMode_ < 3) flipMode_++;
      else flipMode_ = 0;
      writeSP();
      break; 
    case 6:   // サウンド出力オンオフ
      sVol_ = !sVol_;
      psgi.setSoundEnable(sVol_);
      psgi.setMasterVolume(volValue_);
      writeSP();
      break; 
      
    case 7:   // 右ソフトキーの機能
      // The soft key screen opens with the cursor on the current choice.
      selectSubMenuNo_ = rSoftkey_;
      mode_ = MODE_MENU_SOFTKEY; 
      break; 
    case 8:   // マイクキー
      mode_ = MODE_MENU_MICKEY_SET; 
      break;  
    case 9:   // メニューの透明化
      alpha_ = !alpha_; 
      writeSP();
      break; 
    case 10:   // オーディオ詳細設定
      selectSubMenuNo_ = 0; 
      mode_ = MODE_MENU_AUDIO_SET; 
      break; 
    case 11:   //　ROMファイル設定
      selectSubMenuNo_ = 0; 
      mode_ = MODE_MENU_ROMFILE; 
      break; 
    case 12:   //　確認メッセージ設定
      selectSubMenuNo_ = 0; 
      mode_ = MODE_MENU_CONFIRM; 
      break; 
    }
    repaint();
  }
  /**
   * Export and import open the save list with their own saved cursor. Screen save works at once
   * and stays on this menu.
   */
  private void selectMenuTools(){
    switch(selectSubMenuNo_ + 1){
      case 1:
        svSubMenuToolNo = selectSubMenuNo_;
        selectSubMenuNo_ = svSubMenuExportNo;
        setSoftLabel(SOFT_KEY_2, null);
        mode_ = MODE_MENU_EXPORT;
        break;
      case 2:
        svSubMenuToolNo = selectSubMenuNo_;
        selectSubMenuNo_ = svSubMenuImportNo;
        setSoftLabel(SOFT_KEY_2, null);
        mode_ = MODE_MENU_IMPORT;
        break;
      case 3:
        svSubMenuToolNo = selectSubMenuNo_;
        messageStr = "画面保存中･･･";
        repaint();
        saveScreenShot();
        messageStr = "";
        break;
    }
    repaint();
  }
  /**
   * The cursor row becomes the right soft key's function. Choice 4 unmasks every keypad bit, and
   * the others clear bit 22. The method then returns to row 6 of settings.
   */
  private void selectMenuSoftkey(){
    rSoftkey_ = selectSubMenuNo_;
    if(rSoftkey_ ==4){
      // Must match the mask that readSP works out from the saved rSoftkey_, so the behaviour is
      // the same after a restart.
      skeyMask_ = 0xffffffff;
    }else{
      skeyMask_ = 0xffbfffff;
    }
    writeSP();
    selectSubMenuNo_ = 6;
    mode_ = MODE_MENU_SETTING; 
    repaint();
  }
  /**
   * Manages the dummy ROM files on the SD card and the ROM-name list: add or remove a page, export
   * or import the names, or show the free space on the card.
   */
  private void selectMenuRomFile(){
    switch(selectSubMenuNo_+1){
      case 1:   // ファイル作成
        // Adds page sdPage_+1 and creates its 12 dummy files. DISKSYS.ROM is also created when
        // that page is page 1.
        if(sdPage_ < MAX_SDROM_PAGE){
          boolean ok = confirm("SDカードにファイルを作成しますか？");
          if(ok){
            sdPage_++;
            messageStr = "ダミーファイル(ページ"+sdPage_+")作成中･･･";
            repaint();
            createSdfiles(sdPage_);
            if(sdPage_ == 1) createDisksysfiles();
            writeSP();
            messageStr = "";
          }
        }else{ infomsg("最大ページ数に達しました。"); }
        break;
      case 2:   // ファイル削除
        // Page 1 is never removed. Removing a page deletes its ROM, cheat and .DAT files, its
        // names and its adjustments.
        if(sdPage_ > 1){
          boolean ok = confirm("SDカードのファイルを削除しますか？\n※後ろから1ページ分12ファイル削除");
          if(ok){
            messageStr = "SDファイル(ページ"+sdPage_+")削除中･･･";
            repaint();
            deleteSdfiles(sdPage_);
            sdPage_--;
            // If the last ROM used was on the removed page, the saved slot falls back to 0.
            if(sdNo_>=sdPage_*NUM_SDROM) sdNo_ = 0;
            writeSP();
            messageStr = "";
          }
        }else{ infomsg("最小ページ数に達しました。"); }
        break;
      case 3:   // ROM名称エクスポート
        String c = "";
        messageStr = "ROM名称エクスポート中･･･";
        repaint();
        // Reads each page's names in turn and joins them, trimmed and one per line, into one text
        // for the IME. This leaves sdRomnm_ holding the last page read.
        for(int ee=0; ee<sdPage_; ee++){
          readSdromNameSP(ee+1);
          for(int y=0; y<NUM_SDROM; y++){
            c += sdRomnm_[y].trim() + "\n";
          }
        }
        imeOn(c,0,2);
        messageStr = "";
        break;
      case 4:   //　ROM名称インポート
        if(confirm("ROM名称をインポートしますか？")){
          imeOn("",0,2);
        }
        break;
      case 5:   // ＳＤカード空き容量確認
        SDbinding sd = new SDbinding();
        // The free space is shown in KB, using integer division by 1024.
        long size = sd.sdGetFreeSize() / 1024;
        infomsg("SDカード空き容量：" + size + "KB");
        break;
    }
    repaint();
  }
  /**
   * Each of the first six rows flips one confirmation bit. The last row switches between all
   * confirmations on (0xff) and all off (0xc0), with the 0xc0 marker kept so readSP does not
   * replace the value.
   */
  private void selectMenuConfirm(){
    switch(selectSubMenuNo_+1){
      case 1:
        confirmMsg_ = confirmMsg_^0x1;
        break;
      case 2:
        confirmMsg_ = confirmMsg_^0x2;
        break;
      case 3:
        confirmMsg_ = confirmMsg_^0x4;
        break;  
      case 4:
        confirmMsg_ = confirmMsg_^0x8;
        break;
      case 5:
        confirmMsg_ = confirmMsg_^0x10;
        break;
      case 6:
        confirmMsg_ = confirmMsg_^0x20;
        break;
      default:
        // 0xc0 means every confirmation is off, so "all" turns them all on. Any other value turns
        // them all off.
        if((confirmMsg_&0xff) == 0xc0) confirmMsg_ = 0xff;
        else confirmMsg_ = 0xc0;
        break;
    }
    writeSP();
    repaint();
  }
  /**
   * Pad settings live only in memory and are not saved. loadRom sets turbo, hold and con2p_ back
   * to 0.
   */
  private void selectMenuButtonSetting(){
    switch(selectSubMenuNo_+1){
      case 1:
        aRen_++;
        if(aRen_ > 5) aRen_ = 0;
        break;
      case 2:
        aHold_ = (aHold_+1)&1;
        break;
      case 3:
        // The combined rows turn on turbo level 1 and hold together, unless both are already on,
        // in which case both are turned off.
        if(aRen_==0 || aHold_==0){
          aRen_ = 1;
          aHold_ = 1;
        }else{
          aRen_ = 0;
          aHold_ = 0;
        }
        break;
      case 4:
        bRen_++;
        if(bRen_ > 5) bRen_ = 0;
        break;
      case 5:
        bHold_ = (bHold_+1)&1;
        break;
      case 6:
        if(bRen_==0 || bHold_==0){
          bRen_ = 1;
          bHold_ = 1;
        }else{
          bRen_ = 0;
          bHold_ = 0;
        }
        break;
      case 7:
        con2p_++;
        if(con2p_ > 2) con2p_ = 0;
        break;
    }
    repaint();
  }
  /**
   * Row n picks disk side n, from 1 to 4. The swap happens only after confirmation, and only if
   * that side differs from the current one and the image has at least n sides. Otherwise the game
   * just resumes.
   */
  private void selectDiskSideSetting(){
    int disk_side = selectSubMenuNo_+1;
    boolean push_eject = true;
    // Declining the swap leaves mode_ unchanged and does not resume the core.
    if (core.get_disk_side()!=disk_side && core.num_DISK_banks>=disk_side){
      boolean ok = confirm("ディスクを交換しますか？");
      if(ok){
        messageStr = "ディスク交換中･･･";
        setMessage(messageStr);
        core.request(NESCore.REQUEST_CHDISK,disk_side);
        setRightSoftkeyLabel();
        messageStr = "";
        mode_ = MODE_GAME;
      }
   }else{
      core.request(NESCore.REQUEST_START,0);
      setRightSoftkeyLabel();
      mode_ = MODE_GAME;
   }
  }
  /**
   * Only rows 3 and 4 change anything. The other rows just repaint.
   */
  private void selectRomSetting(){
    switch(selectSubMenuNo_+1){
      case 3:
       // Same step as the in-game soft key: it wraps after 5 to -5 and is saved. It does not reset
       // the core.
       sdRomadj_[sdNo_] = (sdRomadj_[sdNo_]<5)?sdRomadj_[sdNo_]+1:-5;
       adjust_cycle=  sdRomadj_[sdNo_]*6;
       writeSPadjusts();
      break;
      case 4:
      // Cycles 0 → 1 → 5 → 0, and any other value goes back to 0.
      if(change_method==0){
      change_method=1;
      }
      else if(change_method==1){
      change_method=5;
      }
      else if(change_method==5){
      change_method=0;
      }
      else
      change_method = 0;
      break;
    }
    repaint();
  }
  /**
   * Rows 2, 4, 6 and 8 switch a slot on or off, but only a slot that holds a valid code. Rows 1,
   * 3, 5, 7 and 9 open the IME on the cheat text. Rows 10 and 11 load and save the cheat file of
   * the current ROM.
   */
  private void selectMenuCheatSetting(){
    boolean ok = true;
    switch(selectSubMenuNo_+1){
      case 1:   // 一時的に書換え
        imeOn(cheat_,0,0);
        break;
      case 2:
        // Switching is refused while chtK_ is 0, so a slot that failed to parse or is empty cannot
        // be turned on.
        if(chtK_[0] > 0) chtSwitch_[0] = !chtSwitch_[0];
        break;
      case 3:
        imeOn(chtStr_[0],0,0);
        break;
      case 4:
        if(chtK_[1] > 0) chtSwitch_[1] = !chtSwitch_[1];
        break;
      case 5:
        imeOn(chtStr_[1],0,0);
        break;
      case 6:
        if(chtK_[2] > 0) chtSwitch_[2] = !chtSwitch_[2];
        break;
      case 7:
        imeOn(chtStr_[2],0,0);
        break;
      case 8:
        if(chtK_[3] > 0) chtSwitch_[3] = !chtSwitch_[3];
        break;
      case 9:
        imeOn(chtStr_[3],0,0);
        break;
      case 10:  // チートコードの読込
        // Needs a loaded ROM, because the file is named after sdNo_ and checked against the core's
        // memory sizes.
        if(core.mapper == null) break;
        if((confirmMsg_&0x10) != 0) ok = confirm("チートコードを読込みますか？");
        if(ok){
          messageStr = "チートコード読込中･･･";
          setMessage(messageStr);
          SDbinding sc = null;
          try{
            sc = new SDbinding();
            // The cheat file name uses the 0-based slot. For example, slot 0 gives "C000.CHT", the
            // same name that deleteSdfiles removes.
            DataInputStream dIn = sc.openDataInputStream("C" + formatNumber(sdNo_, 3) + ".CHT");
            if(dIn == null){
              alert("チートコードが保存されていません。");
            }else{
              // The read order must match the save below. It reads a length and the bytes of the
              // one-time text, then for each of the 4 slots: switch, text length, text bytes,
              // memory, address, count, and 4 data bytes.
              byte[] dat = new byte[dIn.readInt()];
              dIn.readFully(dat);
              cheat_ = new String(dat);
              for(int u=0; u<NUM_CHEAT; u++){
                chtSwitch_[u] = dIn.readBoolean();
                byte[] strDat = new byte[dIn.readInt()];
                dIn.readFully(strDat);
                chtStr_[u] = new String(strDat);
                chtS_[u] = dIn.readInt();
                chtAdr_[u] = dIn.readInt();
                chtK_[u] = dIn.readInt();
                dIn.readFully(chtDat_[u]);
                // Loaded values are checked against the core's real memory sizes. A slot that
                // fails is switched off and marked as an error.
                if(!isCheatInRange(u)){
                  chtSwitch_[u] = false;
                  chtK_[u] = 0;
                }
              }
            }
          }catch(Exception e){
            alert("err CheatLoad: " + e);
          }finally{
            sc.close();
            sc = null;
          }
          messageStr = "";
        }
        break;
      case 11:  // チートコードの保存
        if(core.mapper == null) break;
        if((confirmMsg_&0x20) != 0) ok = confirm("チートコードを保存しますか？");
        if(ok){
          messageStr = "チートコード保存中･･･";
          setMessage(messageStr);
          SDbinding sc = null;
          try{
            sc = new SDbinding();
            DataOutputStream dOut = sc.openDataOutputStream("C" + formatNumber(sdNo_, 3) + ".CHT");
            if(dOut == null){
              alert("チートコード保存に失敗しました。");
            }else{
              // Writes the layout that the load branch reads, in the same order.
              byte[] dat = cheat_.getBytes();
              dOut.writeInt(dat.length);
              dOut.write(dat);
              for(int u=0; u<NUM_CHEAT; u++){
                dOut.writeBoolean(chtSwitch_[u]);
                byte[] strDat = chtStr_[u].getBytes();
                dOut.writeInt(strDat.length);
                dOut.write(strDat);
                dOut.writeInt(chtS_[u]);
                dOut.writeInt(chtAdr_[u]);
                dOut.writeInt(chtK_[u]);
                dOut.write(chtDat_[u]);
              }
              dOut.flush();
            }
          }catch(Exception e){
            alert("err CheatSave: " + e);
          }finally{
            sc.close();
            sc = null;
          }
          messageStr = "";
        }
        break;
    }
    repaint();
  }
  /**
   * Select steps the current row. sound_ cycles 0..2, tones wrap from 128 to 1, volume stops at
   * 100 instead of wrapping, and the buffer count stops at 60. Nothing here is applied until the
   * screen is left with SOFT1.
   */
  private void selectAudioSetting(){
    switch(selectSubMenuNo_+1){
      case 1:   // サウンドPreset Mode
        if(sound_ < 2) sound_ ++;
        else sound_ = 0;
        break;
      case 2:
        if(instNum_[0] < 128) instNum_[0]++;
        else instNum_[0] = 1;
        break;
      case 3:
        if(instNum_[1] < 128) instNum_[1]++;
        else instNum_[1] = 1;
        break;
      case 4:
        if(instNum_[2] < 128) instNum_[2]++;
        else instNum_[2] = 1;
        break;
      case 5:
        if(instNum_[3] < 128) instNum_[3]++;
        else instNum_[3] = 1;
        break;
      case 6:
        if(instNum_[4] < 128) instNum_[4]++;
        else instNum_[4] = 1;
        break;
      case 7:
        sCh1Off_ = !sCh1Off_;
        break;
      case 8:
        sCh2Off_ = !sCh2Off_;
        break;
      case 9:
        sCh3Off_ = !sCh3Off_;
        break;
      case 10:
        sCh4Off_ = !sCh4Off_;
        break;
      case 11:
        // Unlike the right arrow, select stops at 100 and does not wrap to 10.
        volValue_ += 10;
        if(volValue_>100) volValue_ = 100;
        break;
      case 12:
        if(++sbuf_>60) sbuf_ = 60;
        break;
      // Any row outside 1–12 puts every audio value back to its default.
      default:
        sound_ = 0;//(0-2)
        instNum_[0] = 0;
        instNum_[1] = 1;
        instNum_[2] = 2;
        instNum_[3] = 3;
        instNum_[4] = 4;
        sCh1Off_ = false;
        sCh2Off_ = false;
        sCh3Off_ = false;
        sCh4Off_ = false;
        volValue_ = 100;
        sbuf_ = 16;
      break;
    }
  repaint();
 
  }

  /**
   * Adds the pressed key to the entry's list, unless the key is SOFT1 or already listed. It then
   * parses and saves the list and returns to the key menu.
   */
  private void keyConfigSet(int c){
    // Checking both the start of the list and ",c," finds an exact code. For example, "13,20,"
    // does not count as containing 3.
    if(c != Display.KEY_SOFT1 && (keyconStr_[selectSubMenuNo_].startsWith(c+",")==false && keyconStr_[selectSubMenuNo_].indexOf(","+c+",")<0)){
      keyconStr_[selectSubMenuNo_] += (c + ",");
      keyStr2Vector(selectSubMenuNo_);
      writeSPkeys(); 
    }
    // SOFT1 only cancels the capture. The entry is left as it was.
    mode_ = MODE_MENU_KEYCON;     // キーコンフィグメニューへ戻る
    setSoftLabel(SOFT_KEY_2, SOFTKEY_KEYSET_STR);
    repaint();
  }
  
  /**
   * The label follows rSoftkey_. Choices 4 and 7 and any unknown value clear the label.
   */
  private void setRightSoftkeyLabel(){
    switch(rSoftkey_ ){
      case 0:
        setSoftLabel(SOFT_KEY_2, SOFTKEY_PAD_STR);  
        break;
      case 1:
        setSoftLabel(SOFT_KEY_2, SOFTKEY_CHEAT_STR);  
        break;
      case 2:
        setSoftLabel(SOFT_KEY_2, SOFTKEY_RESET_STR);
        break;
      case 3:
        setSoftLabel(SOFT_KEY_2, SOFTKEY_SOUND_STR[sVol_?1:0]);
        break;
       case 5:
        setSoftLabel(SOFT_KEY_2, SOFTKEY_DISK_STR);
        break;
      case 6:
        setSoftLabel(SOFT_KEY_2, SOFTKEY_ROMSET_STR);
        break;
      // Choice 4 turns the soft key into an ordinary mapped key, and choice 7 is handled in
      // processEvent, so neither gets a label.
      default:
        setSoftLabel(SOFT_KEY_2, null);  
    }
  }  

  // sdCardファイルの作成・削除
  private void createSdfiles(int n){
    // Page n covers file numbers (n-1)*12+1 to n*12. For example, page 2 creates 013.NES to
    // 024.NES.
    int sft = (n-1)*NUM_SDROM;
    SDbinding sc = new SDbinding();
    for(int u=(sft+1); u<(sft+NUM_SDROM+1); u++){
      String romFile = formatNumber(u, 3) + ".NES";
      sc.createFile(romFile);
    }

  }
  private void createDisksysfiles(){
      SDbinding sc = new SDbinding();
      sc.createFile("DISKSYS.ROM");
  }
  /**
   * Deletes each slot's ROM file, cheat file and .DAT file, clears its stored name and zeroes its
   * adjustment. The adjustments are saved once at the end.
   */
  private void deleteSdfiles(int n){
    int sft = (n-1)*NUM_SDROM;
    SDbinding sc = new SDbinding();
    for(int u=(sft+1); u<(sft+NUM_SDROM+1); u++){
      String fn = formatNumber(u, 3) + ".NES";
      sc.deleteFile(fn);
      // Cheat files use the 0-based slot, so ROM file 013 matches C012.CHT.
      fn = "C" + formatNumber(u-1, 3) + ".CHT";
      sc.deleteFile(fn);
      fn = formatNumber(u, 3) + ".DAT";
      sc.deleteFile(fn);
      // 名称クリア
      writeSdromNameSP(u-1, "");
      // +－補正値クリア
      sdRomadj_[u-1] = 0;
    }
    writeSPadjusts();
    sc = null;
  }
  
  // 簡易チートの書換え範囲がRAM/SRAM内に収まっているか
  private boolean isCheatInRange(int ch){
    int k = chtK_[ch];
    int adr = chtAdr_[ch];
    // The count must also fit the 4-byte data array, or startFrame would read past it.
    if(k <= 0 || k > chtDat_[ch].length || adr < 0) return false;
    // Written without adding, so a large address cannot overflow the sum. For example, with a
    // 2048-byte RAM and a count of 2, the highest address accepted is 2046.
    if(chtS_[ch] == 0) return adr <= core.RAM.length - k;
    if(chtS_[ch] == 1) return adr <= core.SRAM.length - k;
    return false;
  }

  // 簡易チート（RESET時やロード時に呼び出すこと）
  private void cheatReset(){    
    // Empties the one-time text and all 4 slots. The texts become "" rather than null, because the
    // menu and the save code call methods on them.
    cheat_ = "";
    for(int u=0; u<NUM_CHEAT; u++){
      chtSwitch_[u] = false; 
      chtStr_[u] = ""; 
      chtS_[u] = 0;  
      chtAdr_[u] = 0;
      chtK_[u] = 0;
      for(int p=0; p<4; p++) chtDat_[u][p] = 0;
   }
  }
  
  // 画面保存
  private void saveScreenShot(){
    // Copies the 256 × 224 frame, encodes the 240 × 224 area starting at column 8 as JPEG, and
    // adds the result to the phone's image store.
    Image img = Image.createImage(256, 224);
    Graphics g = img.getGraphics();
    g.setRGBPixels(0, 0, 256, 224, fb, 0);
    try{
      ImageEncoder encoder = ImageEncoder.getEncoder("JPEG");
      encoder.setAttribute(0, 0);
      // Columns 8 to 247 are kept, the same width that is shown on a 240-pixel screen.
      MediaImage media = encoder.encode(img, 8, 0, 240, 224).getImage();
      media.use();
      ImageStore.addEntry(media);
      media.unuse();
      media.dispose();
      media  = null;
    } catch (Exception e) {
      alert("err screenshot: " + e);
    }
  }
  
  /**
   * Asks for confirmation when bit 0x2 is set. It then writes the slot label before asking the
   * core to save, and returns to the game with both the load and save cursors on that slot.
   */
  private void save(){ 
    boolean ok = true;
    if((confirmMsg_&0x2) != 0) 
    ok = confirm("No." + (selectSubMenuNo_+1) + "\n" 
     + saveStr_[selectSubMenuNo_] + "\nにセーブしますか？");
    if(ok){   
     messageStr = "データセーブ中･･･";
    setMessage(messageStr);
    // The label is stored before the core request, so it is written even if the save itself fails.
    writeSaveDate();
    core.request(NESCore.REQUEST_SAVE,selectSubMenuNo_+1);
    setRightSoftkeyLabel();
    svSubMenuSaveNo = selectSubMenuNo_;
    svSubMenuLoadNo = selectSubMenuNo_;
    messageStr = ""; 
    mode_ = MODE_GAME; 
   }
  }
  
  /**
   * Builds a label of the form "MM/DD HH:mm " followed by the current ROM name, padded or cut to
   * 34 bytes, and saves it for the selected slot.
   */
  private void writeSaveDate(){
    Calendar cal = Calendar.getInstance();
    // Calendar months start at 0, so one is added. The other fields are padded to two digits.
    saveStr_[selectSubMenuNo_] = formatSpace(formatNumber(cal.get(Calendar.MONTH)+1,2)
      + "/" + formatNumber(cal.get(Calendar.DATE),2)
      + " " + formatNumber(cal.get(Calendar.HOUR_OF_DAY),2)
      + ":" + formatNumber(cal.get(Calendar.MINUTE),2)
      + " " + curRom_, SIZE_SAVE_NAME);
    writeSPsaves(selectSubMenuNo_);
  }
  
  /**
   * Loads the ROM in the selected slot. It clears cheats, timing and pad settings, stops the old
   * core, builds a fresh one, applies sound settings, then reads the file and starts emulation or
   * reports why it could not.
   */
  private void loadRom(){
    setMessage("ROMファイル読み込み中･･･");  
    InputStream in = null;
    SDbinding sc = null;
    try{
      // 簡易チート
      cheatReset();
      // フレームレート計算値をリセット
      resetFrame();
      // Any frame skip changed in game is thrown away and the saved value is used again.
      frameSkip_ = svframeSkip_;
      aRen_ = 0;
      aHold_ = 0;
      bRen_ = 0;
      bHold_ = 0;
      con2p_ = 0;
      change_method = 0;
      // Busy-waits until the old core reports that it is gone, so it is no longer running when its
      // replacement is created.
      core.request(NESCore.REQUEST_STOP,0);
      while (core.exist == true){
      
      }
      // The APU of the old core is reset before the reference to that core is replaced.
      core.init_apu();
      core = new NESCore(this, psgi); 
      core.init();
      // サウンドパラメータセット 
      setSoundParms();
      // The file number is the slot number plus one. For example, page 1, row 0 gives "001.NES".
      String romName = formatNumber((page_-1)*NUM_SDROM + selectSubMenuNo_+1, 3) + ".NES"; 
      //補正サイクル値セット
      adjust_cycle =   sdRomadj_[(page_-1)*NUM_SDROM + selectSubMenuNo_]*6;
      // The slot's adjustment is set before the ROM is read, so the new core sees it from the
      // first reset.
      sc = new SDbinding();
      in = sc.openInputStream(romName); 
      if(in != null){
        // Named in advance, before the ROM is known to load. A .DAT file shares the ROM's file
        // number.
        saveFile_ = formatNumber((page_-1)*NUM_SDROM + selectSubMenuNo_+1, 3) + ".DAT";
        // load_rom's result picks the branch: 0 starts the game, and -1 to -4 each show their own
        // message.
        int n = core.load_rom(in); 
        if(n == 0){
          sdNo_ = (page_-1)*NUM_SDROM + selectSubMenuNo_;
          // 現在のROM名
          curRom_ = sdRomnm_[selectSubMenuNo_];
          writeSP(); 
          System.gc();
          messageStr = "";
          setRightSoftkeyLabel(); 
          mode_ = MODE_GAME; 
          // A result of -1 from reset means the disk system ROM is missing. No save file is kept
          // and the core is not started.
          if(core.reset() == -1){
            saveFile_ = null;
            alert("DISKSYS.ROM がありません。");   
          }else{
          core.start();
            core.request(NESCore.REQUEST_START,0);
          }
        }else if(n == -1){
          alert("NESファイルではありません。");  
        }else if(n == -2){
          alert("特殊なROMはサポートされていません。");  
        }else if(n == -3){
          alert("マッパー " + core.mapper_no + "はサポートされていません。");   
        }else if(n == -4){
          alert("DISKSYS.ROMファイルが読み込めません。");
        } 
      }else{
         // A stream that cannot be opened is taken to mean the dummy files are missing. The user
         // can recreate every existing page, plus DISKSYS.ROM along with page 1.
         boolean ok = confirm("ROMファイルが読み込めません。\nダミーファイルを再作成しますか？\n(" + sdPage_ + "ページ分"+(sdPage_*NUM_SDROM) + "ファイル)");
        if(ok){// 再作成
          for(int u=1; u<(sdPage_+1); u++){
              messageStr = "ダミーファイル(ページ"+u+")作成中･･･";
              repaint();
              createSdfiles(u); 
            if(u == 1) createDisksysfiles();
          }
        }messageStr = "";
        repaint();
      }
    }catch(Exception e){
      alert("err loadRom: " + e);  
    }catch(Error e) {
      alert("err loadRomError: " + e);   
      // Errors are shown and then thrown again. Exceptions are only shown.
      throw e;
    }finally{
      in = null;
      // close runs even when loading failed, so the SD binding opened here is always released.
      sc.close();
      sc = null;
    }
  }
  
  /**
   * Wraps the slot's save file into GIF form so it can be stored in the image store. The data is
   * cut into sub-blocks of up to 255 bytes, each preceded by its length, between a fixed header
   * and a two-byte trailer.
   */
  private void exportGIF(){ 
    byte[] GIF_FOOTER = {0x00, 0x3B};
    SDbinding sc = null;
    try {
      //-- GIF作成
      byte[] dats = new byte[SIZE_SAVE];
      sc = new SDbinding();
      String fn = getSaveFile(selectSubMenuNo_+1);
      DataInputStream dIn = sc.openDataInputStream(fn);
      if(dIn == null){
        alert("ファイル読込みに失敗しました。");
        return;
      }
      // A save shorter than SIZE_SAVE leaves the rest zero.
      for(int n=0, r; n<dats.length && (r=dIn.read(dats, n, dats.length-n))>0; n+=r);
      // For 60000 bytes this gives 235 full blocks of 255 bytes (59925 bytes) and a last block of
      // 75.
      int block = (dats.length / EXPORT_BLOCK_SIZE);  // ブロック数を求める
      int lastSize = dats.length % EXPORT_BLOCK_SIZE; 
      // A final, shorter block is added only when the size is not a multiple of 255.
      boolean hasEndBlock = (dats.length % EXPORT_BLOCK_SIZE) != 0;
      int ext = hasEndBlock?1:0;
      // Room for the header, all data, one length byte per block and the trailer. For 60000 bytes
      // that is the header length plus 60000 + 235 + 1 + 2.
      byte[] gif = new byte[GIF_HEADER.length + dats.length + block + ext + GIF_FOOTER.length];   
      System.arraycopy(GIF_HEADER, 0, gif, 0, GIF_HEADER.length);  
      int gifp = GIF_HEADER.length;
      int p = 0;
      for(int k=0; k<block; k++){
        // 0xFF is the length byte of a full 255-byte block.
        gif[gifp++] = (byte)0xFF;
        System.arraycopy(dats, p, gif, gifp, EXPORT_BLOCK_SIZE);  
        gifp += EXPORT_BLOCK_SIZE;
        p += EXPORT_BLOCK_SIZE;
      }
      if(hasEndBlock == true){
        // For 60000 bytes this length byte is 75.
        gif[gifp++] = (byte) lastSize;
        System.arraycopy(dats, p, gif, gifp, lastSize);  
        gifp += lastSize;
        p += lastSize;
      }
      // The trailer goes directly after the last data block.
      System.arraycopy(GIF_FOOTER, 0, gif, gifp, GIF_FOOTER.length);
      // GIF保存
      MediaImage ml;
      // The built bytes are handed over as a media image, which is then added to the store and
      // disposed of.
      ml = MediaManager.getImage(gif);
      ml.use();
      ImageStore.addEntry(ml);
      ml.unuse();
      ml.dispose();
      ml  = null;
      //-- エラー処理
    }catch (Exception e) {
      alert("err exportGIF: " + e); 
    }finally{
      sc.close();
      sc = null;
    }  
    messageStr = "";
    repaint();
  }
  
  /**
   * Lets the user pick an image, checks that it starts with "GIF89a", skips the rest of the fixed
   * header, and joins length-prefixed blocks until it reads one whose length is not 255. It then
   * writes the whole buffer to the slot's save file and labels the slot.
   */
  private void importGIF(){
    byte[] buf = new byte[SIZE_SAVE];  // max size
    int lastP = 0;
    InputStream in = null;
    try {
      // A null store means no image was picked, so the method returns quietly.
      ImageStore store = ImageStore.selectEntry();
      if(store == null){
        return;
      }
      in = store.getInputStream();
      byte[] header = new byte[6]; // GIF89a
      in.read(header);
      String id = new String(header);
      // Only the signature is checked, and every byte up to the header's length is skipped without
      // being checked. This assumes the file was made by exportGIF.
      if(id.equals("GIF89a")){
        // The rest of the header is skipped so the next byte read is the first block's length.
        in.skip(GIF_HEADER.length-header.length);
        int rem = in.available();
        //-- データ加工
        boolean endFlag = false;
        while(!endFlag){
          int type = in.read();
          // A length other than 255 marks the last block. For exported data that is the 75-byte
          // block.
          if(type != EXPORT_BLOCK_SIZE) endFlag = true;
          byte[] img = new byte[type];
          in.read(img);
          // Stops with an error instead of writing past the 60000-byte buffer.
          if(lastP + img.length > buf.length){
            alert("length is over:" + rem);
            return;   // ｴﾗｰ
          }
          System.arraycopy(img, 0, buf, lastP, img.length);
          lastP += img.length;
        }
      }else{
        alert("not GIF");
        return;  // ｴﾗｰ（GIFのフォーマットが違う）
      }
    }catch(Exception e){
      alert("err importGIF: " + e);
      return;
    }finally{
      try { 
        in.close();
        in = null;
      }catch (Exception e) { }
    }
    //-- データ保存
    SDbinding sc = null;
    try {
      sc = new SDbinding();
      DataOutputStream sOut = sc.openDataOutputStream(getSaveFile(selectSubMenuNo_+1)); 
      if(sOut == null){
        alert("ファイル書込みに失敗しました。");
        return;
      }
      // Writes all 60000 bytes, whatever was read. Any part not filled by the image stays zero.
      sOut.write(buf, 0, buf.length);
      sOut.flush();
      // The slot label gets the import time and the current ROM name, not the label the data had
      // when it was exported.
      writeSaveDate();
    }catch(Exception e){
      alert("err importGIF: " + e);
    }finally{
      sc.close();
      sc = null;
    }
    messageStr = "";
    repaint();
  }
  
  /**
   * Sends every audio setting to the shared PSGi. It runs on each ROM load and when the audio
   * screen is left.
   */
  private void setSoundParms(){
    psgi.setSoundEnable(sVol_);
    psgi.setMode(sound_);
    psgi.setMasterVolume(volValue_);
    psgi.setFrameBufCount(sbuf_);
    psgi.setChEnable(0, !sCh1Off_);
    psgi.setChEnable(1, !sCh2Off_);
    psgi.setChEnable(2, !sCh3Off_);
    psgi.setChEnable(3, !sCh4Off_);
    // Custom tone numbers apply only in preset mode; other modes use the fixed banks 0..4.
    if(sound_ == PSGi.MODE_PRESET){
      for(int ch=0; ch<5; ch++) psgi.setToneBank(ch, instNum_[ch]);
    }else{
      for(int ch=0; ch<5; ch++) psgi.setToneBank(ch, ch);
    }
  }
  
  /**
   * Reads the general settings from offset 0. The read order must match writeSP exactly, and
   * stored values are checked or replaced before use.
   */
  private void readSP(){
    DataInputStream sIn = null;
    DataOutputStream sOut = null;
    try {
      sIn = Connector.openDataInputStream("scratchpad:///0;pos=" + 0 + ",length=" + SIZE_SP_OTHERS);
      int version = sIn.readInt();
      firstExec_ = sIn.readBoolean();  
      // A different version zeroes the whole 1000-byte settings area, so the key, save and
      // adjustment data read after this are empty too.
      if(version != VERSION){
        // 一度閉じてから再生成
        sIn.close();
        sIn = null;
        // Writing zeros across the settings area clears old data. A zeroed firstExec_ then leads
        // the constructor to create the files again.
        sOut = Connector.openDataOutputStream("scratchpad:///0;pos=0,length=" + SIZE_SP_SETTING);
        byte[] dmy = new byte[SIZE_SP_SETTING];
        for(int k=0; k<dmy.length; k++) dmy[k] = 0;
        sOut.write(dmy);
        sOut.flush();
        sOut.close();
        sOut = null;
        // 初回実行判定。versionと初回実行判定だけ書き込み
        sOut = Connector.openDataOutputStream("scratchpad:///0;pos=0,length=5");
        sOut.writeInt(VERSION);
        sOut.writeBoolean(firstExec_);  
        sOut.flush();
        sOut.close();
        sOut = null;
        // 再度読み込み
        sIn = Connector.openDataInputStream("scratchpad:///0;pos=" + 0 + ",length=" + SIZE_SP_OTHERS);
        sIn.readInt();
        firstExec_ = sIn.readBoolean();  
      }
      frameSkip_ = sIn.readInt();
      fpsOff_= sIn.readBoolean();
      startAndLoad_ = sIn.readInt(); 
      flipMode_ = sIn.readInt();
      confirmMsg_ = sIn.readInt();
      // A value without the 0xc0 marker, such as 0 from a zeroed area, becomes 0xfe, which turns
      // every confirmation on.
      if((confirmMsg_&0xc0) == 0) confirmMsg_ = 0xfe;
      sdNo_ = sIn.readInt();
      sdPage_ = sIn.readInt();
      alpha_ = sIn.readBoolean();
      mickey_ = sIn.readInt();
      // Stored plus one. For example, a stored 5 gives bit 4, and a stored 0 gives the default 11.
      if(mickey_==0) mickey_ = 11; else mickey_--;
      sleep_ = sIn.readInt();
      rSoftkey_ = sIn.readInt();
      // Values above 6 are capped so they still index SOFTKEY_STR. The mask below must match
      // selectMenuSoftkey.
      if(rSoftkey_>6) rSoftkey_ = 6;
      if(rSoftkey_ ==4){
        skeyMask_ = 0xffffffff;
      }else{
        skeyMask_ = 0xffbfffff;
      }
      menuBGcolor_ = sIn.readInt();
      // Sound is stored as an int, not a boolean. Any value other than 0 turns it on.
      sVol_ = (sIn.readInt()==0)?false:true;
      sound_ = sIn.readInt();
      if(sound_<0 || sound_>2) sound_ = 0;
      volValue_ = sIn.readInt();
      // A zeroed area gives volume 0, which is replaced by 100.
      if(volValue_<10) volValue_ = 100;
      sCh1Off_ = sIn.readBoolean();
      sCh2Off_ = sIn.readBoolean();
      sCh3Off_ = sIn.readBoolean();
      sCh4Off_ = sIn.readBoolean();
      instNum_[0] = sIn.readInt();
      // A tone of 0 is replaced by the channel index. For channel 0 that index is 0 too, so the
      // value stays 0.
      if(instNum_[0]==0) instNum_[0] = 0;
      instNum_[1] = sIn.readInt();
      if(instNum_[1]==0) instNum_[1] = 1;
      instNum_[2] = sIn.readInt();
      if(instNum_[2]==0) instNum_[2] = 2;
      instNum_[3] = sIn.readInt();
      if(instNum_[3]==0) instNum_[3] = 3;
      instNum_[4] = sIn.readInt();
      if(instNum_[4]==0) instNum_[4] = 4;
      sbuf_ = sIn.readInt();
      // A zeroed area gives a buffer count of 0, which becomes 16.
      if(sbuf_ < 1 || sbuf_ > 60) sbuf_ = 16; 
      if(frameSkip_==0)  frameSkip_ = 5;
      // The saved and live frame skip start out equal. A zeroed value has already been replaced by
      // 5.
      svframeSkip_ = frameSkip_;
    } catch (Exception e) { 
      alert("err readSP: " +e);  
    }finally{
      try{sIn.close(); sIn = null; sOut.close(); sOut = null;}catch(Exception e){};
    }
  }
  
  /**
   * Reads 12 key entries of 20 bytes each, starting at offset 100. An entry whose first byte is 0
   * is empty. If entry 0 is empty, every entry is replaced with the default bindings and written
   * back.
   */
  private void readSPkeys(){
    DataInputStream sIn = null;
    try {
      int offset = SIZE_SP_OTHERS;
      sIn = Connector.openDataInputStream("scratchpad:///0;pos=" + offset + ",length=" + SIZE_SP_KEYS);
      // Each record is right-padded with spaces by writeSPkeys, and trim removes them.
      byte[] m = new byte[20];
      for(int k=0; k<keyconStr_.length; k++){
        sIn.read(m);  
        // An empty entry gives a keyConfig_ array of length 0.
        if(m[0] == 0){
          keyconStr_[k] = "";
        }else{
          keyconStr_[k] = new String(m).trim();  
        }
        keyStr2Vector(k);
      }
      // The first entry is the only one checked, so clearing all keys or starting on a zeroed area
      // both restore the defaults.
      if(keyconStr_[0].equals("")){  
        // 初期値
        keyconStr_ = new String[] {"3,20,","2,22,","5,","6,","17,","19,","16,","18,","0,","8,","1,","4,"};
        for(int k=0; k<keyConfig_.length; k++) keyStr2Vector(k);
        // The input is closed before writeSPkeys opens the same area for writing. The close in
        // finally then has nothing left to do.
        sIn.close();
        writeSPkeys();
      }
    } catch (Exception e) {  
      alert("err readSPkeys: " + e);
    }finally{
      try{sIn.close(); sIn = null;}catch(Exception e){};
    }
  }
  
  /**
   * Reads 12 save labels of 34 bytes each, starting at offset 340. A first byte of 0 means an
   * empty slot. Other labels keep their trailing spaces.
   */
  private void readSPsaves(){
    DataInputStream sIn = null;
    try {
      int offset = (SIZE_SP_OTHERS+SIZE_SP_KEYS);
      sIn = Connector.openDataInputStream("scratchpad:///0;pos=" + offset + ",length=" + SIZE_SP_SAVES);
      // One record at a time. writeSPsaves always writes exactly 34 bytes per slot.
      byte[] m = new byte[SIZE_SAVE_NAME];
      for(int k=0; k<NUM_SAVE; k++){
        sIn.read(m);    
        if(m[0] == 0){
          saveStr_[k] = "";
        }else{
          saveStr_[k] = new String(m);
        } 
      }
    } catch (Exception e) { 
      alert("err readSPsaves: " + e);
    }finally{
      try{sIn.close(); sIn = null;}catch(Exception e){};
    }
  }
  
  /**
   * Reads the cycle adjustments of all 240 slots from 120 bytes starting at offset 840. Each byte
   * holds two slots.
   */
  private void readSPadjusts(){
    DataInputStream sIn = null;
    try {
      int offset = (SIZE_SP_OTHERS+SIZE_SP_KEYS+SIZE_SP_SAVES);
      sIn = Connector.openDataInputStream("scratchpad:///0;pos=" + offset + ",length=" + SIZE_SP_ADJUST);
      byte[] sd = new byte[SIZE_SP_ADJUST];
      sIn.read(sd);
      int p = 0;
      for(int k=0; k<NUM_SDROM*MAX_SDROM_PAGE; k++){
        // An even slot uses the high nibble and an odd slot the low nibble, each minus 8. For
        // example, 0x93 gives 1 for slot 2k and -5 for slot 2k+1.
        if(  ((k)%2) == 0) sdRomadj_[k] = ((sd[p>>1] >> 4) & 0xf) -8;
        else  sdRomadj_[k] = ((sd[p>>1]) & 0xf) -8;
        // Values outside -5..5 become 0. A zeroed area would otherwise give -8 for every slot.
        if(sdRomadj_[k]<-5 || sdRomadj_[k]>5) sdRomadj_[k] = 0;
        p++;
      }
    } catch (Exception e) { 
      alert("err readSPsaves: " + e);
    }finally{
      try{sIn.close(); sIn = null;}catch(Exception e){};
    }
  }
  
  /**
   * Reads page tp's 12 names into sdRomnm_. The page starts at 1000 + 360·(tp-1), so page 3 starts
   * at 1720.
   */
  private void readSdromNameSP(int tp){
    DataInputStream sIn = null;
    try {
      int offset = SIZE_SP_SETTING;
      // Each page is 12 records of 30 bytes. Names keep their padding, and a first byte of 0 means
      // an empty name.
      sIn = Connector.openDataInputStream("scratchpad:///0;pos=" + (offset+SIZE_ROM_NAME*NUM_SDROM*(tp-1)) +
          ",length=" + (SIZE_ROM_NAME*NUM_SDROM));
      byte[] dats = new byte[SIZE_ROM_NAME];
      for(int k=0; k<NUM_SDROM; k++){
        sIn.read(dats);
        if(dats[0]==0) sdRomnm_[k] = "";
        else sdRomnm_[k] = new String(dats);
      }
    } catch (Exception e) {   
      alert("err readSdromNameSP: " + e);
    }finally{
      try{sIn.close(); sIn = null;}catch(Exception e){};
    } 
  }
  
  /**
   * Writes the general settings in the order readSP expects. Any field added here must be added to
   * readSP in the same position.
   */
  private void writeSP(){
    DataOutputStream sOut = null;
    try {
      sOut = Connector.openDataOutputStream("scratchpad:///0;pos=" + 0 + ",length=" + SIZE_SP_OTHERS);
      sOut.writeInt(VERSION);
      sOut.writeBoolean(firstExec_);
      // svframeSkip_ is written rather than frameSkip_, so in-game hotkey changes are not saved.
      sOut.writeInt(svframeSkip_);
      sOut.writeBoolean(fpsOff_);
      sOut.writeInt(startAndLoad_);
      sOut.writeInt(flipMode_);
      sOut.writeInt(confirmMsg_);
      sOut.writeInt(sdNo_);
      sOut.writeInt(sdPage_);
      sOut.writeBoolean(alpha_);
      // Stored plus one so that 0 can mean "unset". readSP undoes this.
      sOut.writeInt(mickey_+1);
      sOut.writeInt(sleep_);
      sOut.writeInt(rSoftkey_);
      sOut.writeInt(menuBGcolor_);
      sOut.writeInt(sVol_?1:0);
      sOut.writeInt(sound_);
      sOut.writeInt(volValue_);
      sOut.writeBoolean(sCh1Off_);
      sOut.writeBoolean(sCh2Off_);
      sOut.writeBoolean(sCh3Off_);
      sOut.writeBoolean(sCh4Off_);
      sOut.writeInt(instNum_[0]);
      sOut.writeInt(instNum_[1]);
      sOut.writeInt(instNum_[2]);
      sOut.writeInt(instNum_[3]);
      sOut.writeInt(instNum_[4]);
      sOut.writeInt(sbuf_);
      sOut.flush();   
    }catch (Exception e) { 
      alert("err writeSP: " + e);
    }finally{
      try{sOut.close(); sOut = null;}catch(Exception e){};
    }
  }
  
  /**
   * Writes all 12 key entries as 20-byte records starting at offset 100. An entry longer than 20
   * bytes is cut short.
   */
  private void writeSPkeys(){
    DataOutputStream sOut = null;
    try {
      sOut = Connector.openDataOutputStream("scratchpad:///0;pos=" + SIZE_SP_OTHERS + ",length=" + SIZE_SP_KEYS);
      for(int k=0; k<keyconStr_.length; k++){
        // formatSpace pads with spaces, and readSPkeys removes them with trim.
        sOut.write(formatSpace(keyconStr_[k], 20).getBytes());
      }
      sOut.flush();
    }catch (Exception e) { 
      alert("err writeSPkeys: " + e);
    }finally{
      try{sOut.close(); sOut = null;}catch(Exception e){};
    }
  }
  
  /**
   * Writes one save label. Slot s starts at 340 + 34s, so slot 2 starts at 408.
   */
  private void writeSPsaves(int s){
    DataOutputStream sOut = null;
    try {
      // Only the 34-byte record of that one slot is opened, so the other labels are not touched.
      int offset = (SIZE_SP_OTHERS+SIZE_SP_KEYS);
      sOut = Connector.openDataOutputStream("scratchpad:///0;pos=" + (offset+SIZE_SAVE_NAME*s) + 
          ",length=" + SIZE_SAVE_NAME);
      sOut.write(formatSpace(saveStr_[s], SIZE_SAVE_NAME).getBytes());
      sOut.flush();
    }catch (Exception e) {
      alert("err writeSPsaves: " + e);
    }finally{
      try{sOut.close(); sOut = null;}catch(Exception e){};
    }
  }
  
  /**
   * Packs all 240 adjustments, two per byte, into 120 bytes at offset 840. This is the format
   * readSPadjusts unpacks.
   */
  private void writeSPadjusts(){ 
    DataOutputStream sOut = null;
    try {
      int offset = SIZE_SP_OTHERS+SIZE_SP_KEYS+SIZE_SP_SAVES;
      sOut = Connector.openDataOutputStream("scratchpad:///0;pos=" + offset + 
          ",length=" + SIZE_SP_ADJUST);
      byte[] buf = new byte[SIZE_SP_ADJUST];
      int n = 0;
      // Each byte takes the next two slots. Java evaluates from left to right, so the even slot
      // goes into the high nibble.
      for(int k=0; k<SIZE_SP_ADJUST; k++){
                                 // +8 -> - と+が両方とも0 ~ 15　　
        buf[k] = (byte)(((sdRomadj_[n++]+8) & 0xf) << 4 | ((sdRomadj_[n++]+8) & 0xf));
      }
      // For example, -5 and 1 become 3 and 9, giving the byte 0x39.
      sOut.write(buf);
      sOut.flush();
    }catch (Exception e) {
      alert("err writeSPsaves: " + e);
    }finally{
      try{sOut.close(); sOut = null;}catch(Exception e){};
    }
  }
  
  /**
   * Writes one ROM name into its 30-byte record. Absolute slot pn starts at 1000 + 30·pn.
   */
  private void writeSdromNameSP(int pn, String nm){
    DataOutputStream sOut = null;
    try {
      int offset = SIZE_SP_SETTING;
      // Only that one record is opened, so the names of other slots are not touched.
      sOut = Connector.openDataOutputStream("scratchpad:///0;pos=" + (offset+SIZE_ROM_NAME*pn) + 
          ",length=" + SIZE_ROM_NAME);
      sOut.write(formatSpace(nm, SIZE_ROM_NAME).getBytes());
      sOut.flush();   
    }catch (Exception e) { 
      alert("err writeSdromNameSP: " + e);
    }finally{
      try{sOut.close(); sOut = null;}catch(Exception e){};
    }
  }

  /**
   * Waits until every key is released, so the key that caused the error does not also close the
   * dialog. It then shows an error dialog and clears messageStr.
   */
  public void alert(String err){
    // Polls every 10 ms. This blocks the calling thread until the keypad is idle.
    while(getKeypadState() != 0){
      try{
        Thread.sleep(10);
      }catch(Exception ee){}
    }
    Dialog d = new Dialog(Dialog.DIALOG_ERROR, "エラー！");
    d.setText(err);
    d.show();  
    // Clears the status text so a progress message such as "読込中" is not left on screen after the
    // failure.
    messageStr = "";
  }
  
  /**
   * Waits for every key to be released, then shows an information dialog. Unlike alert, it leaves
   * messageStr as it is.
   */
  public void infomsg(String info){
    while(getKeypadState() != 0){
      try{
        Thread.sleep(10);
      }catch(Exception ee){}
    }
    Dialog d = new Dialog(Dialog.DIALOG_INFO, "情報");
    d.setText(info);
    d.show();   
  }
  
  /**
   * Waits for all keys to be released so the key that opened the dialog does not answer it.
   */
  private boolean confirm(String txt){
    while(getKeypadState() != 0){
      try{
        Thread.sleep(10);
      }catch(Exception ee){}
    }
    Dialog dialog = new Dialog(Dialog.DIALOG_YESNO, "確認");
    dialog.setText(txt);
    // show blocks until the user answers. Only the YES button counts as agreement.
    int n = dialog.show();
    return (n==Dialog.BUTTON_YES);
  }
  
  /**
   * Moves the index by inc and wraps within 0..no_max-1. For example, 0 with -1 and a max of 11
   * gives 10, and 10 with +1 gives 0. no_max must be above 0.
   */
  private int incNo(int no, int inc, int no_max){
    no += inc;
    // Adding the max once covers a step of -1 from 0, which is all the callers use.
    if(no < 0) no += no_max;
    return no%no_max;
  }

  /**
   * Pads with leading zeros up to size digits. For example, 7 with size 3 gives "007". Longer
   * numbers are not cut, so 1234 with size 3 stays "1234".
   */
  private String formatNumber(int no, int size){
    String nm =String.valueOf(no);
              // Adds one zero at a time until the string reaches the width.
              while(nm.length() < size){
                  nm = "0" + nm;
                  }
    return nm; 
  }
  
  /**
   * Makes a string exactly len bytes long for a fixed-size record. It cuts the string at len bytes
   * and then adds spaces. For example, "AB" with len 4 gives "AB  ".
   */
  private String formatSpace(String str, int len) {
    byte[] am = str.getBytes();
    // The cut is made by byte count in the default encoding, which fits the fixed record sizes in
    // the scratchpad.
    if(am.length > len) str = new String(am, 0, len);
    // Spaces are added one at a time until the byte length reaches len.
    while(str.getBytes().length < len){  
      str += " ";
    }
    return str; 
  }
  
  /**
   * Splits c at delm into at most maxAry parts and returns an array exactly as long as the number
   * of parts.
   */
  private String[] split(String c, char delm, int maxAry){
    int start = 0;
    int end = 0; 
    String[] ary = new String[maxAry];  // max
    int n = 0;
    // The loop ends once end reaches the last index. For example, "a\nb\n" gives ["a","b"] with no
    // empty part at the end, and a string of 0 or 1 characters gives no parts.
    while(end<c.length()-1 && n<ary.length){
      end = c.indexOf(delm, start);
      if(end == -1) end = c.length();
      ary[n] = c.substring(start, end);
      start = end + 1;
      n++;
    }
    // Trims the array down to the parts actually found.
    String[] m2 = new String[n];
    for(int k=0; k<m2.length; k++) m2[k] = ary[k];
    return m2;
  }
  
  /**
   * Parses entry c of keyconStr_, comma by comma, into keyConfig_[c]. For example, "3,20," gives
   * {3,20}. Only text followed by a comma is taken, and only the first five codes are kept.
   */
  private void keyStr2Vector(int c){
    int comma = 0;
    int start = 0, n=0;
    Vector vtbl = new Vector();
    while((comma=keyconStr_[c].indexOf(",", start)) != -1){
      n++;
      // Codes after the fifth are ignored, which matches the five slots readJoyPadBit checks.
      if(n>5) break;
      vtbl.addElement(Integer.valueOf(keyconStr_[c].substring(start, comma)));
      start = comma + 1;
    }
    // A new array is built every time, so an empty string gives an empty array and the button maps
    // to no key.
    keyConfig_[c] = new int[vtbl.size()];
    for(int k=0; k<vtbl.size(); k++){
      keyConfig_[c][k] = ((Integer)vtbl.elementAt(k)).intValue();
    }
  }
  
}
