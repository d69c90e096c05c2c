/*
 * Gives file access inside one folder on external storage, which is obtained at construction with
 * an access token. If that fails, roms is null, so every method does nothing and returns null or
 * 0. Each open or delete call first calls close, which closes the streams and file entity kept in
 * the fields, so streams handed out earlier are closed as well. Errors are swallowed, and callers
 * detect failure by a null return.
 */
import com.nttdocomo.device.StorageDevice;
import com.nttdocomo.fs.DoJaStorageService;
import com.nttdocomo.fs.File;
import com.nttdocomo.fs.FileNotAccessibleException;
import com.nttdocomo.fs.Folder;
import com.nttdocomo.io.FileEntity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class SDbinding {

	private Folder roms;
	private FileEntity fe;
	private InputStream is;
	private DataInputStream iss;
	private DataOutputStream oss;


	public SDbinding(){

		try {
			roms = StorageDevice.getInstance("/ext0").getFolder(DoJaStorageService.getAccessToken(0,8));
		} catch (Exception e) {
			roms = null;
		}

		fe = null;
		is = null;
		iss = null;
		oss = null;

	}

	/**ファイル作成専用 パラメータ-> ファイル名*/
	public final void createFile(String fname){

		FileEntity ex = null;
		OutputStream o = null;
		if(roms != null){

			try {
				roms.createFile(fname);
				ex = roms.getFile(fname).open(1);
				o = ex.openOutputStream();
				// New files are filled with 256 zero bytes. The finally block closes the stream
				// and the entity, ignoring failures when either was never opened.
				o.write(new byte[256]);
				o.flush();
			} catch (Exception e) {
			}finally {
				try{o.close();}catch(Exception ee){
					o = null;
				}
				try{ex.close();}catch(Exception ee){
					ex = null;
				}
				ex = null;
			}
		}
	}

	/**InputStream */
	public final InputStream openInputStream(String fname){
		close();
		if(roms != null){
			try {
				File fs = roms.getFile(fname);

				//サイズチェック
				long filesize = fs.getLength();

				fe = fs.open(0);
				is = fe.openInputStream();

				// Only when free memory exceeds twice the file size plus 2 KB is the whole file
				// read into memory. The file stream is then closed, and the returned stream reads
				// from the byte array. Otherwise the stream on the file itself is returned. The
				// file entity stays open until close.
				if(Runtime.getRuntime().freeMemory() > (filesize * 2 + (1024 * 2))){
					byte[] data = new byte[(int)filesize];
					new DataInputStream(is).readFully(data);
					is.close();
					is = null;
					System.gc();
					ByteArrayInputStream ais = new ByteArrayInputStream(data);
					is = new DataInputStream(ais);
					ais.close();
					ais = null;
					System.gc();
				}

			} catch (Exception e) {;}
		}
		return is;
	}

	/**ファイル削除専用 パラメータ-> ファイル名*/
	public final void deleteFile(String fname){
		close();
		if(roms != null){

			try {
				roms.getFile(fname).delete();
			} catch (Exception e) {;}
		}
	}

	/**InputDataStream */
	public final DataInputStream openDataInputStream(String fname){
		close();
		if(roms != null){
			try {
				close();
				fe = roms.getFile(fname).open(0);
				iss = new DataInputStream(fe.openInputStream());
			} catch (Exception e) {;}
		}
		return iss;
	}

	/**DataOutputStream */
	public final DataOutputStream openDataOutputStream(String fname){

		close();
		if(roms != null){
			try {
				File f = null;
				try{
					f = roms.getFile(fname);
				}
				catch(FileNotAccessibleException ee){
					f = null;
				}
				catch(Exception eee){
					return(null);
				}

				if(f == null){
					//ファイルが無ければ作成
					roms.createFile(fname);
					f = roms.getFile(fname);
				}

				// Opened with mode 1, as in createFile, for writing. The stream is kept in oss so
				// that close can flush and release it.
				fe = f.open(1);
				oss = new DataOutputStream(fe.openOutputStream());

			} catch (Exception e) {

			}
		}
		return oss;
	}

	/**フリースペースのサイズをリターン */
	public final long sdGetFreeSize(){
		long fsize = 0;

		if(roms != null){
			try {
				fsize = roms.getFreeSize();
			} catch (Exception e) {;}
		}
		return fsize;
	}

	/**データCLOSE*/
	public final void close(){

		// Closes the wrapper streams before the file entity under them, and clears each field so a
		// repeated call does nothing.
		if(iss != null){try{iss.close();}catch(Exception e){} iss = null;}
		if(oss != null){try{oss.close();}catch(Exception e){} oss = null;}
		if(is != null){try{is.close();}catch(Exception e){} is = null;}
		if(fe != null){try{fe.close();}catch(Exception e){} fe = null;}
	}

}
