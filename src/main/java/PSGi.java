/*
 * Turns per-channel sound settings (frequency, volume, tone index, noise flag) into MLD byte
 * sequences and plays them through the handset's AudioPresenter. Callers set the mode, tone bank
 * and channel state with the setters, then call doFrame once per frame. Each call appends one time
 * step of events to a shared output buffer, which starts with the loaded MLD header and the mode's
 * track header. After frameBufCount frames, getMld closes the buffer with an end-of-track event
 * and fills in its size fields, and playMld hands the bytes to one of two presenters. setMode must
 * run before the first doFrame, because building a buffer copies trackHeader.
 */
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * PSG サウンドの移植ライブラリ
 */
public class PSGi {
	
	//内部定数
	static final int MODE_PRESET	= 0;
	static final int MODE_YAMAHA	= 1;
	static final int MODE_ROHM	= 2;
	
	static final int NUM_OF_TRACKS	= 4;
		
	static final int	NUM_OF_TONEBANK	= 16;
	
	/**
	 * Holds one build: both headers, then for each buffered frame at most 64 bytes (four channels
	 * at 16 bytes each in preset mode) or a 4-byte NoP, then the 4-byte EoT.
	 */
	private static final int SIZE_OF_OUTBUF 		= 1024 * 4;
	
	
	/*周波数情報テーブル*/
	private static final int[] PITCH_LIST	= {	0x0e24,0x0f00,0x0fe6,0x10d6,
																					0x11d7,0x12e6,0x1406,0x1537,
																					0x167a,0x17ce,0x193a,0x1aba,};

	/*上下範囲*/
	private static final int PITCHRANGE_LOWER	= 3420;	//グローバル周波数 下限
	/**
	 * freqToNotenum doubles or halves a frequency until it lies in this range. The upper bound
	 * equals the last PITCH_LIST entry, and the lower bound is below the first entry (3620), so a
	 * scaled value from 3420 to 3619 maps to step 0.
	 */
	private static final int PITCHRANGE_HIGHER= 6842;	//グローバル周波数 上限

	/* MLDシーケンス関連*/
	private static final int MLD_NOTE_VELOCITY	= 0xFC;	//ノート供通情報(ベロシティ)
	private static final int MLD_NOTE_DURATION	= 3;		//ノート共通情報(デューレーション)

	private static final int MLD_NOTERANGE_MAX	= 62;		//ノート番号 上限
	private static final int MLD_NOTERANGE_MIN	= 0;		//ノート番号 下限

	private static final int MLD_OCTSHIFT_NONE				= 0;
	private static final int MLD_OCTSHIFT_UP					= 1;
	private static final int MLD_OCTSHIFT_DOWN2			= 2;
	private static final int MLD_OCTSHIFT_DOWN				= 3;

	/**
	 * Rest note, used for zero or out-of-range frequencies and out-of-range noise notes. Because
	 * it is above MLD_NOTERANGE_MAX, outFrameSeq lowers it to 63 with MLD_OCTSHIFT_UP before
	 * output.
	 */
	private static final int NOTENUM_SILENT					= 75;
	
	/*ノート番号定数*/
	private static final int NOTE_RANGE_MAX			= 75 - 1;		//ノート番号 上限
	/**
	 * The accepted note range is -12 to 74; notes outside it become NOTENUM_SILENT.
	 */
	private static final int NOTE_RANGE_MIN			= (75 - 87);	//ノート番号 下限
							
	
	/*MLDデータ NoP *///NoPテンプレート
	private static final byte[] MLDSEQ_NOP = {
		0x03,(byte)0xFF,(byte)0xDE,0x00
	};
	
	/*MLDデータ EoT *///EoTテンプレート
	private static final byte[] MLDSEQ_EOT = {
		0x04,(byte)0xFF,(byte)0xDF,0x00
	};
	
	/*AudioPresenterデバイス2個...サウンド中断処理用*/
	private final AudioPresenter presenter0;
	private final AudioPresenter presenter1;
	
	private AudioPresenter presenter;			//サウンドプレゼンタ
	private MediaSound sound0, sound1;			// the sounds set on presenter0 and presenter1
	private byte[] mldHeader;					//共通mldヘッダ格納エリア
	private byte[] trackHeader;					//音源タイプ毎のトラックヘッダ
	private byte[] mldOutBuf;					//MLD出力バッファ
	private int mldOutCnt;						//出力カウンタ
	private int frameCount;						//フレームカウント(シーケンス数)
	/**
	 * doFrame builds and plays once frameCount reaches this value, so 0 or 1 plays every frame on
	 * its own.
	 */
	private int frameBufCount;					//フレームカウント(設定値)
	private int soundMode;						//サウンドのモード(音色プリセット/YM2149エミュ/LSIエミュ)

	private boolean soundEnable;					//サウンド出力許可

	private boolean[] chEnable;					//チャンネルON/OFF状態
	private int[] toneBank;						//音色バンク
	private boolean[] chNoiseMode;				//ノイズ周波数/nエミュ用
	private int[] chFreq;						//チャンネル別周波数
	private int[] chTone;						//チャンネル別音色
	private int[] chVolume;						//チャンネル別音量

	//コンストラクタ
	PSGi(){
		//チャンネル情報配列の確保
		this.chEnable	= new boolean[NUM_OF_TRACKS];
		this.toneBank	= new int[NUM_OF_TONEBANK];
		this.chNoiseMode= new boolean[NUM_OF_TRACKS];
		this.chFreq		= new int[NUM_OF_TRACKS];
		this.chTone		= new int[NUM_OF_TRACKS];
		this.chVolume	= new int[NUM_OF_TRACKS];
		//AudioPresenter取得
		this.presenter0 = AudioPresenter.getAudioPresenter();
		this.presenter1 = AudioPresenter.getAudioPresenter();
		// Starts on presenter0. Outside ROHM mode playMld switches presenters before each play, so
		// the first sound goes to presenter1.
		this.presenter 	= this.presenter0;

		//MLDヘッダロード
		this.mldHeader = loadLocalResouce("resource:///mldheader.mld");
	}
	
	/**
	 * フレーム間バッファ数設定
	 * @param _count フレームのカウント数(0-60)
	 */
	void setFrameBufCount(int _count){
		// Out-of-range counts are ignored, and the previous value (initially 0) is kept.
		if((_count > 60) || (_count < 0)) return;
		frameBufCount = _count;
	}

	/**
	 * 音色データ設定
	 * @param _index 音色番号(0-15)
	 * @param _tone 音色値
	 */
	void setToneBank(int _index, int _tone){
		if((_index >= NUM_OF_TONEBANK) || (_index < 0)) return;
		toneBank[_index] = _tone;
	}

	/**
	 * モード設定
	 * @param _mode 音色選択(MODE_PRESET/MODE_YAMAHA/MODE_ROHM)
	 */
	void setMode(int _mode){
		// An unknown mode is ignored. trackHeader is only copied when outFrameSeq allocates a
		// fresh buffer, so a new header takes effect from the next build. soundMode changes at
		// once, though, and alters event sizes in the build already under way.
		switch(_mode){
			case MODE_PRESET :
				//音色プリセットモード
				trackHeader	 = loadLocalResouce("resource:///trackheader_preset.mld");
				soundMode = _mode;
				break;
			case MODE_YAMAHA :
				//YM2149模擬モード
				trackHeader	 = loadLocalResouce("resource:///trackheader_n.mld");
				soundMode = _mode;
				break;
			case MODE_ROHM :
				//LSI模擬モード
				trackHeader	 = loadLocalResouce("resource:///trackheader_p.mld");
				soundMode = _mode;
				break;
		}
	}

	/**
	 * サウンド出力許可設定
	 * @param _on サウンド出力許可有効無効
	 */
	void setSoundEnable(boolean _on){
		soundEnable = _on;
	}
	
	/**
	 * サウンドボリューム
	 * @param _volume ボリューム(0-100)
	 */
	void setMasterVolume(int _volume){
		if((_volume > 100) | (_volume < 0)) return;
		//属性4:音量
		presenter0.setAttribute(4, _volume);
		// Both presenters get the same volume, so switching between them in playMld keeps the
		// level constant.
		presenter1.setAttribute(4, _volume);
	}

	/**
	 * 各チャンネルの有効/無効化
	 * @param _ch 対象チャンネル(0-3)
	 * @param _onoff チャンネルのON/OFF状態(true/false)
	 */
	void setChEnable(int _ch,boolean _onoff){
		if((_ch >= chEnable.length) | (_ch < 0))	return;
		chEnable[_ch] = _onoff;
	}

	/**
	 * 各チャンネルの音量
	 * @param _ch 対象チャンネル(0-3)
	 * @param _volume 音量(0-63)
	 */
	void setChVolume(int _ch,int _volume){
		if((_ch >= NUM_OF_TRACKS) || (_ch < 0)) return;
		chVolume[_ch] = _volume;
	}

	/**
	 * 各チャンネルの周波数
	 * @param _ch 対象チャンネル(0-3)
	 * @param _freq 周波数
	 */
	void setChFreq(int _ch,int _freq){
		if((_ch >= NUM_OF_TRACKS) || (_ch < 0)) return;
		chFreq[_ch] = _freq;
	}

	/**
	 * 各チャンネルの音色インデックス
	 * @param _ch 対象チャンネル(0-3)
	 * @param _index 音色インデックス(setToneBankの_indexの値)
	 */
	void setChTone(int _ch ,int _index){
		if((_ch >= NUM_OF_TRACKS) || (_ch < 0)) return;
		chTone[_ch] = _index;
	}

	/**
	 * When this flag is set, outFrameSeq takes chFreq for the channel directly as a note number
	 * instead of a frequency.
	 */
	void setChNoiseMode(int _ch ,boolean _noiseMode){
		if((_ch >= NUM_OF_TRACKS) || (_ch < 0)) return;
		chNoiseMode[_ch] = _noiseMode;
	}
	

	/**
	 * フレーム処理
	 */
	void doFrame(){

		// While output is disabled, nothing is buffered and frameCount does not advance.
		if(!soundEnable) return;
		
		//フレーム毎の発音情報生成
		outFrameSeq();
		
		//フレームカウント
		frameCount++;
		// Frames keep accumulating in mldOutBuf until the count is reached.
		if(frameCount < frameBufCount) return;
		
		//MLDファイルビルド
		playMld(getMld());
		
		frameCount = 0;	

	}

	/**
	 * 指定MLDシーケンスを演奏
	 * @param _mld 再生mldシーケンス
	 */
	private void playMld(byte[] _mld){
		//サウンドの中断を防ぐためプレゼンタをスイッチ
		if(soundMode != MODE_ROHM) {
			// Alternates presenters so the new sound starts on the one not just used. In ROHM mode
			// the same presenter is stopped and reused.
			if(presenter == presenter0) presenter = presenter1;
			else presenter = presenter0;
		}
		MediaSound sound = MediaManager.getSound(_mld);
		try {
			sound.use();
			// An exception from use or stop is swallowed, and setSound and play still run.
			presenter.stop();
		} catch (Exception e) {
		}
		//MLD再生
		presenter.setSound(sound);
		presenter.play();
		// The sound this presenter played before is released once the new one is set.
		MediaSound old = (presenter == presenter0) ? sound0 : sound1;
		if(presenter == presenter0) sound0 = sound; else sound1 = sound;
		if(old != null){ old.unuse(); old.dispose(); }
	}

	/**
	 * バッファ済みフレーム分のMLDシーケンスを取得
	 * @return MLDシーケンス
	 */
	private byte[] getMld(){
		//1.MLDシーケンスにフレーム終了情報を施す
		for(int i =0;i < MLDSEQ_EOT.length;i++){
			// The buffer must already exist here, which holds because doFrame always calls
			// outFrameSeq first.
			mldOutBuf[mldOutCnt++] = MLDSEQ_EOT[i];
		}
		//2.各セクションサイズを確定
		//2-a.Trackセクションサイズを算定
		int trackLen = (mldOutCnt - mldHeader.length) - 8;
		//2-b.トラックセクションサイズを登録
		mldOutBuf[mldHeader.length + 4] = (byte)(trackLen >> 24);	
		mldOutBuf[mldHeader.length + 5] = (byte)(trackLen >> 16);	
		mldOutBuf[mldHeader.length + 6] = (byte)(trackLen >>  8);	
		mldOutBuf[mldHeader.length + 7] = (byte)(trackLen >>  0);	
		//2-c.MLDサイズを登録
		mldOutBuf[4] = (byte)((mldOutCnt - 8) >> 24);	
		mldOutBuf[5] = (byte)((mldOutCnt - 8) >> 16);	
		mldOutBuf[6] = (byte)((mldOutCnt - 8) >>  8);	
		mldOutBuf[7] = (byte)((mldOutCnt - 8) >>  0);	
		//3.ビルドしたMLDシーケンスを返す
		byte[] mldSeq = mldOutBuf;
		// Clearing the field hands the array to the caller. It also makes the next outFrameSeq
		// start a new buffer with fresh headers.
		mldOutBuf = null;
		return(mldSeq);
	}
	
	/**
	 * フレーム毎の発音情報生成
	 */
	private void outFrameSeq(){

		int i;

		int[] noteNum			= new int[NUM_OF_TRACKS];			//各チャンネルのノート番号
		int[] seqOctShift 			= new int[NUM_OF_TRACKS];		//オクターブシフト(MLD_OCTSHIFT_*)
		boolean[] scaleChange	= new boolean[NUM_OF_TRACKS];		//発音するか
		
		
		//シーケンス出力サイズ(ヘッダ部分は除外します)
		int mldSeqBot	= 0;

		//出力バッファの確保
		if(mldOutBuf == null){
			mldOutBuf = new byte[SIZE_OF_OUTBUF];
			// mld header登録
			System.arraycopy(mldHeader,0,mldOutBuf,0,mldHeader.length);
			// track header登録
			System.arraycopy(trackHeader,0,mldOutBuf,mldHeader.length,trackHeader.length);
			// mldOutCnt is the write position; all later appends go after both headers.
			mldOutCnt = mldHeader.length + trackHeader.length;
		}

		/*MLDで生成するシーケンスのサイズを求める*/
		for(i = 0 ;i < NUM_OF_TRACKS;i++){
			if(!chEnable[i]) continue;
			if(chVolume[i] > 0){
				// Counts this frame's bytes at 4 per event; preset mode adds an E1 event. Channels
				// that are disabled or at volume 0 emit nothing.
				if(soundMode == MODE_PRESET) 	mldSeqBot += 16;	//4イベント分
				else 															mldSeqBot += 12;	//3イベント分
				scaleChange[i] = true;
			}
		}
		
		/*曲進行情報確認*/
		if(mldSeqBot <= 0){
			//No Play -> NoPを登録
			for(i =0;i < MLDSEQ_NOP.length;i++) 
				mldOutBuf[mldOutCnt++] = MLDSEQ_NOP[i];
			// A frame with no sounding channel still writes a NoP. Its leading 3 matches the value
			// sounding frames get, so silent frames take a time step too.
			return;
		}
		
		/*周波数→ノートへ変換*/
		for(i = 0 ;i < NUM_OF_TRACKS;i++){
			if(!scaleChange[i]) continue;	//未使用Ch
			if(chNoiseMode[i]){
				//nエミュ用→ノイズ周波数はノート番号でMLDに出力
				if(!((chFreq[i] > NOTE_RANGE_MAX) || (chFreq[i] < NOTE_RANGE_MIN )))
					noteNum[i] = chFreq[i];
				else noteNum[i] = NOTENUM_SILENT;//音程範囲外
			}
			else{
				//周波数からノート番号算定
				noteNum[i] = freqToNotenum(chFreq[i]);
			}
			//音程範囲オーバーチェック
			if(noteNum[i] < MLD_NOTERANGE_MIN){
				// MLD notes span 0..62, so one octave of overflow is moved into the octave-shift
				// bits. For example, -5 becomes 7 with MLD_OCTSHIFT_DOWN and 70 becomes 58 with
				// MLD_OCTSHIFT_UP. A value still out of range afterwards, such as the rest note 75
				// giving 63, is masked to 6 bits on output.
				noteNum[i] += 12;
				seqOctShift[i] = MLD_OCTSHIFT_DOWN;
			}else if(noteNum[i] > MLD_NOTERANGE_MAX){
				noteNum[i] -= 12;
				seqOctShift[i] = MLD_OCTSHIFT_UP;
			}else{
				seqOctShift[i] = MLD_OCTSHIFT_NONE;
			}
			
		}

		/*MLDシーケンス生成*/
		for(i = 0 ;i < NUM_OF_TRACKS;i++){
			// The channel index 0..3 goes in the top two bits of each data byte, leaving six bits
			// for the value.
			int chnum = i << 6;
			if(!scaleChange[i]) continue;	//未使用Ch
			if(soundMode == MODE_PRESET){
				mldOutBuf[mldOutCnt++] 	= 0;
				mldOutBuf[mldOutCnt++] 	= (byte)0xFF;
				mldOutBuf[mldOutCnt++] 	= (byte)0xE1;
				// Preset mode adds an E1 event carrying bit 6 of the tone-bank value, ORed with 2.
				// For example, channel 2 with tone 0x45 gives 0x80|2|1 = 0x83, and the E0 event
				// below carries the low six bits as 0x85.
				mldOutBuf[mldOutCnt++]	= (byte)(chnum | 2 | (toneBank[chTone[i]] >> 6) & 1);
			}
			mldOutBuf[mldOutCnt++] 	= 0;
			mldOutBuf[mldOutCnt++] 	= (byte)0xFF;
			mldOutBuf[mldOutCnt++] 	= (byte)0xE0;
			mldOutBuf[mldOutCnt++] 	= (byte)(chnum | (toneBank[chTone[i]]) & 0x3F);
			mldOutBuf[mldOutCnt++] 	= 0;
			mldOutBuf[mldOutCnt++] 	= (byte)0xFF;
			mldOutBuf[mldOutCnt++] 	= (byte)0xE2;
			// Volume is masked to 6 bits, so values above 63 wrap around.
			mldOutBuf[mldOutCnt++]	= (byte)(chnum | (chVolume[i]) & 0x3F);
			mldOutBuf[mldOutCnt++] 	= 0;
			// Note event: delta 0, channel plus note, duration 4, then velocity 0xFC with the
			// octave shift in its two free low bits.
			mldOutBuf[mldOutCnt++] 	= (byte)(chnum | (noteNum[i]) & 0x3F);
			mldOutBuf[mldOutCnt++] 	= 4;	//デューレーション値
			mldOutBuf[mldOutCnt++] 	= (byte)(MLD_NOTE_VELOCITY | (seqOctShift[i] & 0x3));
		}
		// Sets the leading byte of this frame's first event to 3, while the other events keep 0
		// and so start together with it. This is the same leading value as the NoP, so silent and
		// sounding frames advance time alike.
		mldOutBuf[mldOutCnt - mldSeqBot] = 3;
	}

	/**
	 * 周波数をMML用のノート番号に変換
	 * @param _freq 周波数
	 * @return ノート番号(範囲外は無音)
	 */
	private int freqToNotenum(int _freq){
		
		int octave  = 0;
		int noteNum = 0;

		//周波数調整
		if(_freq == 0) return(NOTENUM_SILENT);
		// Example: 1000 doubles to 2000 and then 4000, giving octave 2. 4000 is first below
		// PITCH_LIST[2] = 4070, so the note is 2 + 12*(5-2) = 38.
		if(_freq < PITCHRANGE_LOWER){	//周波数が低すぎる場合オクターブアップ(ノート範囲にはいるまで)
			for( ; _freq < PITCHRANGE_LOWER ; _freq *=2){
				octave ++;
			}
		}
		else if(_freq > PITCHRANGE_HIGHER){	//周波数が大きすぎる場合(ノート範囲にはいるまで)
			for( ; _freq > PITCHRANGE_HIGHER ; _freq /=2){
				octave --;
			}
		}
		
		int q,hq;
		
		// Finds the first table entry above the scaled frequency. A value of exactly 6842 matches
		// no entry and leaves noteNum at 0.
		for(q = 0;q < 12;q++){
			if(_freq < PITCH_LIST[q]){
				hq = (12 * (5 - octave));
				noteNum = q + hq;
				break;
			}
		}
		
		//ノート範囲を調整(レンジオーバは無音とみなす)
		if((noteNum < NOTE_RANGE_MIN) || (noteNum > NOTE_RANGE_MAX))	noteNum = NOTENUM_SILENT;//休符
		
		return(noteNum);
	}

	/**
	 * MLDファイルのロード
	 * @param _path リソースファイルのパス
	 */
	private byte[] loadLocalResouce(String _path){
		InputStream 	is         		= null;
		byte[]	mldHeaderArray;
		int	mldHeaderLen	= 0;
		byte[] buf = new byte[2048];

		//ロード
		try{
			is = Connector.openDataInputStream(_path); 
			// Reads once into a 2048-byte buffer, and the result is sized to the count that read
			// returns. On IOException the count stays 0 and an empty array is returned.
			mldHeaderLen = is.read(buf);
			is.close();
		}catch(IOException e){
			System.out.println("loadLocalResouce:" + e.toString());
		}
		mldHeaderArray= new byte[mldHeaderLen];
		System.arraycopy(buf , 0 , mldHeaderArray , 0 ,mldHeaderArray.length);

		return(mldHeaderArray);
	}

}
