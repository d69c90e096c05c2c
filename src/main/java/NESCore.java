import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread subclass; run() loops until it serves REQUEST_STOP, and the public fields and methods
 * below are used from outside while it runs.
 */
public final class NESCore extends Thread{
    /**
     * Request codes stored in the request field and read once per frame by run(); every code
     * except REQUEST_SLEEP is reset to REQUEST_START after it is served.
     */
    public static final int REQUEST_START = 0;
    public static final int REQUEST_RESET = 1;
    public static final int REQUEST_STOP  = 2;
    public static final int REQUEST_LOAD  = 3;
    public static final int REQUEST_SAVE  = 4;
    public static final int REQUEST_CHDISK= 5;
    public static final int REQUEST_WRDISK= 6;
    public static final int REQUEST_SLEEP = 7;
    /**
     * Values for render_method; the code only ever tests for TILE_RENDER, so every other value
     * takes the whole-line path in run().
     */
    public static final int UNKNOWN_RENDER   = 0;
    public static final int POST_ALL_RENDER  = 1;
    public static final int PRE_ALL_RENDER   = 2;
    public static final int POST_RENDER      = 3;
    public static final int PRE_RENDER       = 4;
    public static final int TILE_RENDER      = 5;
    /**
     * Mirroring modes stored in mirroring by load_rom and turned into name table pages by
     * set_mirroring(int).
     */
    public static final int MIRROR_HORIZ = 0;
    public static final int MIRROR_VERT  = 1;
    public static final int MIRROR_FOUR_SCREEN = 2;
    /**
     * Bits OR-ed into int_pending. emulate_cpu_cycles serves IRQ_NMI first, drops IRQ_TRIGGER on
     * every check, clears IRQ_TRIGGER2 and IRQ_FRAMEIRQ only when an IRQ is taken, and never
     * clears the two mapper bits itself.
     */
    public static final byte IRQ_FRAMEIRQ = 0x01;
    public static final byte IRQ_DPCM     = 0x02;
    public static final byte IRQ_MAPPER   = 0x04;
    public static final byte IRQ_MAPPER2  = 0x08;
    public static final byte IRQ_TRIGGER  = 0x10;
    public static final byte IRQ_TRIGGER2 = 0x20;
    public static final byte IRQ_NMI      = 0x40;

    /**
     * Front end used for messages, save file names, joypad reads, frame start and end, and the fb
     * array of 256-pixel rows that finished scanlines are copied into.
     */
    private final NESCanvas gui;
    private final NESApu audio;
    /**
     * Created by load_rom from mapper_no; the core calls it for resets, scanlines (HSync), vblank
     * (VSync), accesses at 0x4018 and up, at 0x6000-0x7fff and at 0x8000 and up, and state save
     * and load.
     */
    public Mapper mapper;
    private final PSGi psgi;

    /**
     * Register fields are only current between calls of emulate_cpu_cycles, which works on local
     * copies. PC holds a full 16-bit address and S an 8-bit offset into page 1 of RAM. The flags
     * are split: P_C is 0 or 1, P_V keeps overflow in bit 7, P_BI keeps the other status bits
     * under mask 0x3c, and P_ZN follows the rule above.
     */
    private int A,X,Y,S,PC;
    // P_ZN holds the last result: zero or negative means the Z flag is set, bit 7 is the N flag
    private int P_BI,P_C,P_ZN,P_V;
    /**
     * int_pending gathers the IRQ_* bits. cyc_pending carries budget between CPU slices: it goes
     * negative when instructions overshoot a slice, and a sprite DMA write subtracts 6168 from it,
     * which shortens the next slice.
     */
    private int int_pending, cyc_pending;

    /**
     * Eight 8K pages covering 0x0000-0xffff, indexed by address>>13. reset puts RAM in page 0 and
     * SRAM in page 3, and set_cpu_bank fills pages 4-7 from ROM.
     */
    public byte[][] cpu_map;
    /**
     * 8K program banks from load_blocks. Each is two bytes longer than 0x2000, so an instruction
     * at the end of a bank can read its operands from a copy of the next bank's first two bytes.
     */
    private byte[][] ROM;
    /**
     * RAM is the 2K work memory, seen through address&0x7ff. SRAM backs 0x6000-0x7fff, and its
     * size in SRAM_SIZE is 8K, 16K, 64K or 64K per disk side depending on mapper_no, the CRC or
     * the disk count.
     */
    public byte[] RAM ,
                  SRAM;
    public int SRAM_SIZE;
    /**
     * Disk sides of 65500 bytes each, read from an FDS image and written back by save_disk_image
     * and save_sram. BIOS holds the 8K block returned by load_bios.
     */
    public byte[][] DISK;
    public byte[] BIOS;

    /**
     * Twelve 1K pages of PPU address space. Pages 0-7 are the pattern tables and 8-11 the four
     * name tables; each entry points into VROM, VRAM or DUMMY_VROM.
     */
    private byte[][] ppu_map;
    /**
     * Sprite memory as 64 entries of four ints (Y, tile, attributes, X), and palette memory as 32
     * six-bit indexes into nes_palette.
     */
    private int[] spr_ram;
    private int[] pal_ram;
    /**
     * VROM holds the image's 1K pattern pages. VRAM holds 12 writable 1K pages: 0-7 serve as
     * pattern pages when mapped there, and 8-11 are the name tables.
     */
    private byte[][] VROM;
    public byte[][] VRAM;
    /**
     * A page of 0xff bytes, built only when mapper_no is 185 and mapped by set_dummy_ppu_bank.
     */
    private byte[] DUMMY_VROM;
    /**
     * Decoded tiles: one int per tile row holding eight 4-bit pixels, so 512 ints cover the 64
     * tiles of a 1K page. VROM_CACHE is built once in load_rom; VRAM_CACHE is filled lazily by the
     * renderer.
     */
    private int[][] VROM_CACHE,VRAM_CACHE;
    private int[] DUMMY_VROM_CACHE;
    /**
     * Rows 0-7 mark which tiles of each VRAM pattern page are decoded, with 0 meaning stale. Row 8
     * is all ones and is shared by every ROM-backed page. Slot 64 of a row is tested by 0x2007
     * writes, which only change pattern data when it is 0, so pages using row 8 refuse writes.
     */
    private byte[][] CACHE_HIT;
    /**
     * Cache and dirty row currently used for each of the eight pattern pages. set_ppu_bank,
     * set_vram_bank, set_dummy_ppu_bank, reset and load_state keep them in step with ppu_map.
     */
    private int[][] patpix;
    private byte[][] patdirty;

    /**
     * Last values written to 0x2000 and 0x2001, and the status returned by 0x2002. run sets 0x80
     * in vblank, 0x40 on a sprite 0 hit, and 0x20 when a line counts at least eight sprites.
     */
    public int PPU_R0;
    public int PPU_R1;
    private int PPU_R2;
    /**
     * True while the 22 vblank lines run; is_blank_line reports it.
     */
    private boolean blank_line;
    /**
     * loopy_t is the address built by writes to 0x2000, 0x2005 and 0x2006. loopy_v is the address
     * that rendering and 0x2007 use, and loopy_x is the fine X offset 0-7. In t and v, bits 0-4
     * are the tile column, 5-9 the tile row, 10-11 the name table, and 12-14 the row inside the
     * tile.
     */
    private int loopy_t,
                loopy_v,
                loopy_x;

    /**
     * Pattern table bases (0 or 0x1000) taken from bits 4 and 3 of 0x2000, the sprite memory
     * pointer used by 0x2003 and 0x2004, and the 0x2007 step of 1 or 32.
     */
    private int bg_pattern_table_addr,
                spr_pattern_table_addr,
                spr_ram_rw_ptr,
                ppu_addr_inc;
    /**
     * Write latch shared by 0x2005 and 0x2006; it is true after a first write, and a 0x2002 read
     * resets it.
     */
    private boolean toggle_2005_2006;

    /**
     * The byte that the next non-palette 0x2007 read returns.
     */
    private int read_2007_buffer;
    /**
     * Last value written to 0x4017. While bits 6 and 7 are both clear, each frame raises
     * IRQ_FRAMEIRQ and 0x4015 reads report bit 6. reset sets 0xff, which keeps it off.
     */
    private int frame_irq_enabled;

    /**
     * nes_palette holds 64 colors with full alpha; cur_palette maps palette slots to them, but
     * slot 0 gets its alpha cleared. That makes the backdrop color differ from any opaque pixel of
     * the same RGB, and the sprite code relies on this when it compares against
     * zeroPalette_array[0], which holds 280 copies of slot 0 for blanking a line with arraycopy.
     */
    private final int[] nes_palette;
    private int[] cur_palette;
    private int[] zeroPalette_array;

    /**
     * Filled from the header. num_16k_ROM_banks counts 16K units, so set_cpu_bank works with twice
     * as many 8K banks; num_8k_VROM_banks counts 8K units that become eight 1K pages each.
     */
    public int mapper_no;
    public int num_16k_ROM_banks,
               num_8k_VROM_banks,
               num_DISK_banks;
    public int mirroring;
    /**
     * CRC-32 of the program data, checked by correct_rom and by the SRAM size and write-protect
     * choices in load_rom.
     */
    public int crc;
    /**
     * When true, 0x2007 writes into pattern space are ignored; load_rom sets it only when VROM
     * exists and the CRC differs from one value.
     */
    private boolean vram_write_protect;
    /**
     * load_rom clears these. When set: latch_mapper makes rendering report fetches of tiles 0xFD
     * and 0xFE through PPU_Latch_FDFE, exgfx_mapper lets PPU_Latch_RenderScreen supply background
     * attributes, and exclk_mapper makes emulate_cpu_cycles call Clock.
     */
    public boolean latch_mapper,
                   exgfx_mapper,
                   exclk_mapper;
    private boolean disk_system;

    /**
     * Byte lookup table for the reflected CRC-32 polynomial 0xedb88320, filled in the constructor.
     */
    private final int[] crc_table;

    /**
     * CPU time per scanline in units of 1/12 of a 6502 cycle, the same unit the opcode costs use
     * (a 2-cycle NOP subtracts 24); 1364 units are about 113.7 cycles.
     */
    private int CYCLE_PER_LINE;
    private int DEFAULT_RENDER_METHOD;

    /**
     * Line budget used by run: CYCLE_PER_LINE plus gui.adjust_cycle, fixed at reset.
     */
    private int cyc_normal;

    private int render_method;

    /**
     * Written by request() from another thread and polled by run() once per frame, hence volatile.
     * param is the value posted with it: a save slot, a disk side or a disk file number.
     */
    private volatile int request;
    private int param;

    /**
     * True from the start of run() until it returns after REQUEST_STOP.
     */
    public volatile boolean exist;

    /**
     * Stores the front end and sound source, builds the CRC table and palette, and creates the
     * NESApu; the memory arrays come later from init.
     */
    public NESCore(NESCanvas gui, PSGi psgi){
        this.gui=gui;
        this.psgi = psgi;

        crc_table=new int[256];
        // Each entry is the CRC of one byte: eight right shifts, XOR-ing in the polynomial
        // whenever the dropped bit is 1. For n=1 the first step already applies it, and the entry
        // ends as 0x77073096.
        for(int n=0;n<256;n++){
            int c=n;
            int k=8;
            while(--k>=0)
                if((c&1) !=0)
                    c=0xedb88320^((c>>>1));
                else
                    c=c>>>1;
            crc_table[n]=c;
        }

        audio=new NESApu(this.psgi);

        nes_palette=new int[]{
        0xff787878, 0xff2000b0, 0xff2800b8, 0xff6010a0, 0xff982078, 0xffb01030, 0xffa03000, 0xff784000,
        0xff485800, 0xff386800, 0xff386c00, 0xff306040, 0xff305080, 0xff000000, 0xff000000, 0xff000000,
        0xffb0b0b0, 0xff4060f8, 0xff4040ff, 0xff9040f0, 0xffd840c0, 0xffd84060, 0xffe05000, 0xffc07000,
        0xff888800, 0xff50a000, 0xff48a810, 0xff48a068, 0xff4090c0, 0xff000000, 0xff000000, 0xff000000,
        0xffe8e8e8, 0xff60a0ff, 0xff5080ff, 0xffa070ff, 0xfff060ff, 0xffff60b0, 0xffff7830, 0xffffa000,
        0xffe8d020, 0xff98e800, 0xff70f040, 0xff70e090, 0xff60d0e0, 0xff787878, 0xff000000, 0xff000000,
        0xffffffff, 0xff90d0ff, 0xffa0b8ff, 0xffc0b0ff, 0xffe0b0ff, 0xffffb8e8, 0xffffc8b8, 0xffffd8a0,
        0xfffff090, 0xffc8f080, 0xffa0f0a0, 0xffa0ffc8, 0xffa0fff0, 0xffa0a0a0, 0xff000000, 0xff000000
        };
    }

    /**
     * Allocates the memory arrays at their fixed sizes without giving them power-on contents;
     * reset does that. CACHE_HIT gets 65 slots per row: 64 tiles plus the write-protect slot.
     */
    public final void init(){
        cpu_map   = new byte[8][];
        ROM       = null;
        RAM       = new byte[0x800];
        SRAM      = new byte[0x2000];
        SRAM_SIZE = 0x2000;
        DISK      = null;
        BIOS      = null;
        ppu_map   = new byte[12][];
        spr_ram   = new int[256];
        pal_ram   = new int[32];
        VROM      = null;
        VRAM      = new byte[12][0x400];
        DUMMY_VROM= null;
        VROM_CACHE= null;
        VRAM_CACHE= new int[8][512];
        DUMMY_VROM_CACHE = null;
        CACHE_HIT = new byte[9][65];
        patpix    = new int[8][];
        patdirty  = new byte[8][];
        cur_palette=new int[64];
        zeroPalette_array=new int[280];
    }

    /**
     * Parses an iNES or FDS image and returns 0 on success. It returns -1 for an unknown tag, -2
     * for an iNES file with a trainer, -3 when an iNES file declares mapper 20 or createMapper
     * returns null, and -4 when a disk image finds no BIOS. The image fields are cleared first,
     * then set again as the header is read.
     */
    public final int load_rom(InputStream is)throws IOException{
        ROM = null;
        DISK = null;
        BIOS = null;
        SRAM = new byte[0x2000];
        SRAM_SIZE = 0x2000;
        VROM = null;
        VROM_CACHE = null;
        DUMMY_VROM = null;
        DUMMY_VROM_CACHE = null;
        mapper_no    = 0;
        num_16k_ROM_banks = 0;
        num_8k_VROM_banks = 0;
        num_DISK_banks    = 0;
        mirroring  = 0;
        crc        = 0;
        vram_write_protect = false;
        latch_mapper = exgfx_mapper = exclk_mapper = false;
        disk_system = false;
        CYCLE_PER_LINE = 1364;
        DEFAULT_RENDER_METHOD = PRE_ALL_RENDER;

		int i;
        // The first four bytes choose the format: the letters NES or FDS followed by 0x1A.
        int c0=is.read();
        int c1=is.read();
        int c2=is.read();
        int c3=is.read();
		if(c0=='N' && c1=='E'&& c2=='S'&& c3==0x1a){
            // Header bytes 4 and 5 give the program size in 16K units and the pattern size in 8K
            // units.
            num_16k_ROM_banks = is.read();
            num_8k_VROM_banks = is.read();
            i=is.read();
            // In byte 6, bit 0 selects vertical mirroring and wins over bit 3 (four screens). The
            // upper nibble is the low half of the mapper number, and byte 7 supplies the high
            // half. For bytes 0x41 and 0x40, mirroring is vertical and mapper_no becomes 4 | 0x40
            // = 0x44.
            mirroring = (i & 0x01) !=0 ? MIRROR_VERT : (i & 0x08) !=0 ? MIRROR_FOUR_SCREEN : MIRROR_HORIZ;
            mapper_no = (i >> 4) & 0x0f;
            mapper_no |= is.read() & 0xf0;

            CYCLE_PER_LINE = 1364;
            DEFAULT_RENDER_METHOD = PRE_ALL_RENDER;

			// Bytes 8-15: if any of them is non-zero, the high nibble from byte 7 is dropped and
			// only byte 6's half remains.
			for(int n=0;n<8;n++)
				if(is.read()!=0) mapper_no &= 0x0f;

            // trainer present
            if((i & 0x04) !=0) return -2;

            // Program data is read as 8K banks, two per 16K unit.
            ROM = load_blocks(is,num_16k_ROM_banks<<1,0x2000);

            // CRC-32 over every program byte: start with all ones, apply one table step per byte,
            // invert at the end. The & 255 removes the sign extension of the byte before indexing.
            int c=0xffffffff;
            for(int ii=0;ii<(num_16k_ROM_banks<<1);ii++)
                for(int jj=0;jj<0x2000;jj++)
                    c = crc_table[(c ^ ROM[ii][jj]) & 255] ^ (c>>>8);
            crc=c^0xffffffff;
             // correct_rom can patch ROM bytes or change DEFAULT_RENDER_METHOD for particular
             // CRCs, so it needs the finished CRC and must run before the mapper sees the banks.
             correct_rom(crc);

             // SRAM is 64K for mapper 5, 16K for one CRC, and otherwise stays at the 8K set at the
             // top.
             switch(mapper_no){
                 case 5:
                     SRAM = new byte[0x10000];
                     SRAM_SIZE = 0x10000;
                     break;
                 default:
                     if(crc == 0xb8747abf){
                         SRAM = new byte[0x4000];
                         SRAM_SIZE = 0x4000;
                     }
                     break;
             }

			disk_system = false;

             // Mapper 20 is the number this code assigns to disk images, so an iNES file declaring
             // it is refused.
             if(mapper_no == 20) return -3;
        }else
			if(c0=='F' && c1=='D'&& c2=='S'&& c3==0x1a){
                // FDS header: byte 4 is the number of disk sides, and the reads up to 16 skip the
                // rest of the header.
                num_DISK_banks = is.read();
                mapper_no = 20;

                CYCLE_PER_LINE = 1364;
                DEFAULT_RENDER_METHOD = PRE_ALL_RENDER;

                for(i =  5; i < 16; i++) is.read();

                // All disk sides are read before the BIOS; without a BIOS the load ends with -4
                // and disk_system stays false.
                DISK = load_disk_blocks(is,num_DISK_banks);

                BIOS = load_bios();
                if(BIOS == null) return -4;

				disk_system = true;
                // Disk images get 64K of SRAM per side.
                SRAM = new byte[0x10000 * num_DISK_banks];
                SRAM_SIZE = 0x10000 * num_DISK_banks;
        }else return -1;

        mapper = Mapper.createMapper(mapper_no,this);
        if(mapper == null) return -3;

        // Pattern data follows the program banks in the stream. It is read as 1K pages, and each
        // page is decoded straight into VROM_CACHE, since ROM pages never change.
        if(num_8k_VROM_banks > 0){
            VROM = load_blocks(is,num_8k_VROM_banks<<3,1024);
			// With VROM present, 0x2007 writes into pattern space are blocked for every CRC but
			// one.
			vram_write_protect = crc != 0xadb47286;

            VROM_CACHE = new int[num_8k_VROM_banks<<3][512];

            // Each 1K page has 64 tiles of 16 bytes: bytes 0-7 are bit plane 0 and bytes 8-15 bit
            // plane 1, one byte per row.
            for(int ii = 0; ii < (num_8k_VROM_banks<<3); ii++){
                for(int jj = 0; jj < 64; jj++){
                    for(int kk = 0; kk < 8; kk++){
                        int b1 = VROM[ii][(jj<<4) + kk] & 0xff;
                        int b2 = VROM[ii][(jj<<4) + kk + 8] & 0xff;
                        // Interleaves the two bit planes: pixel p (0 is the leftmost, taken from
                        // bit 7) gets plane 0 at bit 4p and plane 1 at bit 4p+1. With b1=0x80 and
                        // b2=0x80, the leftmost pixel becomes 3 in the lowest nibble and all
                        // others 0.
                        int tmp = ( (b1 & 0x01)     << 28 ) |
                                  ( (b2 & 0x01)     << 29 ) |
                                  ( (b1 & 0x02)     << 23 ) |
                                  ( (b2 & 0x02)     << 24 ) |
                                  ( (b1 & 0x04)     << 18 ) |
                                  ( (b2 & 0x04)     << 19 ) |
                                  ( (b1 & 0x08)     << 13 ) |
                                  ( (b2 & 0x08)     << 14 ) |
                                  ( (b1 & 0x10)     << 8  ) |
                                  ( (b2 & 0x10)     << 9  ) |
                                  ( (b1 & 0x20)     << 3  ) |
                                  ( (b2 & 0x20)     << 4  ) |
                                  ( (b1 & 0x40)     >> 2  ) |
                                  ( (b2 & 0x40)     >> 1  ) |
                                  ( (b1 & 0x80)     >> 7  ) |
                                  ( (b2 & 0x80)     >> 6  ) ;

                        // each nibble: low 2 bits are the pixel, bits 2-3 are set only for non-zero pixels
                        VROM_CACHE[ii][(jj<<3) + kk] =
                                tmp |
                                (((tmp + 0x77777777) ^ 0x44444444) & 0xcccccccc);
                    }
                }
            }
        }

        // When load_sram reads no file, SRAM starts filled with 0xff.
        if(load_sram() != 0)
            for(int ii = 0; ii < SRAM_SIZE; ii++)
                SRAM[ii] = (byte)0xff;

        // Mapper 185 gets a page of 0xff bytes; in its cache every nibble is 0xf, which means
        // pixel value 3 with the non-zero bits set.
        if(mapper_no == 185){
            DUMMY_VROM = new byte[1024];
            DUMMY_VROM_CACHE = new int[512];

            for(int ii = 0; ii < 1024; ii++) DUMMY_VROM[ii] = (byte)0xff;
            for(int ii = 0; ii < 512; ii++) DUMMY_VROM_CACHE[ii] = 0xffffffff;
        }
        return 0;
    }

    /**
     * Applies fixes keyed by the program CRC. One case rewrites two bytes of the second 8K bank;
     * another switches the default render method to TILE_RENDER.
     */
    private final void correct_rom(int crc){
        switch(crc){
            case 0x57970078:
                ROM[1][0x1fe1] = (byte)0xff;
                ROM[1][0x1fe6] = 0x00;
                break;

            case 0x5c707ac4:
                DEFAULT_RENDER_METHOD=TILE_RENDER;
                break;
        }
    }

    /**
     * Reads blocks arrays of ksize bytes each. Every array is allocated two bytes longer for the
     * bank-boundary copy that set_cpu_bank keeps. InputStream.read may return fewer bytes than
     * asked, so it loops; a result of 0 or -1 before a block is full throws IOException. After
     * each block the front end shows a message with the byte count so far.
     */
    private final byte[][] load_blocks(InputStream is,int blocks,int ksize)throws IOException{
        byte[][] data=new byte[blocks][ksize+2];

        int i,n;
        for(i=0;i<blocks;i++){
            int len=0;
            while(len<ksize){
                if((n=is.read(data[i],len,ksize-len))>0){
                    len+=n;
                }else{
                    throw new IOException();
                }
            }
            gui.setMessage((i+1)*ksize+"\u30d0\u30a4\u30c8\u8aad\u307f\u8fbc\u307f\u307e\u3057\u305f\u3002");
        }
        return data;
    }

    /**
     * Same loop for disk sides: 65500 bytes each, with no spare bytes at the end.
     */
    private final byte[][] load_disk_blocks(InputStream is,int blocks)throws IOException{
        byte[][] data=new byte[blocks][65500];

        int i,n;
        for(i=0;i<blocks;i++){
            int len=0;
            while(len<65500){
                if((n=is.read(data[i],len,65500-len))>0){
                    len+=n;
                }else{
                    throw new IOException();
                }
            }
            gui.setMessage((i+1)*65500+"\u30d0\u30a4\u30c8\u8aad\u307f\u8fbc\u307f\u307e\u3057\u305f\u3002");
        }
        return data;
    }

    /**
     * Writes the FDS layout that load_rom reads: the 4-byte tag, the side count, eleven zeros
     * completing a 16-byte header, then 65500 bytes per side.
     */
    private final void save_disk_image(OutputStream os)throws IOException{
        os.write('F');
        os.write('D');
        os.write('S');
        os.write(0x1a);
        os.write(num_DISK_banks);
        for(int i =  5; i < 16; i++) os.write(0x00);
        if(num_DISK_banks > 0)
            for(int i = 0; i < num_DISK_banks; i++) os.write(DISK[i],0,65500);
    }

    /**
     * Returns the 8K disk BIOS read from DISKSYS.ROM through SDbinding. It returns null when a
     * read comes up short or any Exception or Error is thrown.
     */
    private final byte[] load_bios(){
        byte[] bios = new byte[0x2000];
        SDbinding bind=null;
        try
        {
            bind = new SDbinding();

            InputStream is=bind.openInputStream("DISKSYS.ROM");

            // A short read sets bios to null, which ends both loops.
            while(true){
                int offset = 0;
                int len;
                while(offset<0x2000){
                    if((len=is.read(bios,offset,0x2000-offset))<=0){
                        bios=null;
                        break;
                    }
                    gui.setMessage("LOAD DISYSYS.ROM");
                    offset+=len;
                }
                if(bios == null) break;

                // a block starting with "NES" is skipped together with the data following it
                if(!(bios[0] == 'N' && bios[1] == 'E' && bios[2] == 'S')) break;

                // Skips 0x4010 more bytes (0x6010 - 0x2000), then the outer loop reads and tests a
                // fresh 8K block.
                for(int i = 0x2000; i < 0x6010; i++) is.read();
            }
        } catch(Exception de){
            bios = null;
        } catch(Error e){
            bios = null;
        } finally{
            bind.close();
        }

        return bios;
    }

    /**
     * Puts the machine in its power-on state and returns 0, or -1 when mapper.Reset throws. Memory
     * is cleared and RAM and SRAM mapped, then the PPU state is reset, then the mapper, and only
     * then is the reset vector read. The order matters because pages 4-7 of cpu_map were just set
     * to null and reading 0xfffc goes through page 7.
     */
    public final int reset(){
        int i,j;

        for(i=0;i<8;i++) cpu_map[i] =null;
        for(i=0;i<0x800;i++) RAM[i] = 0;
        cpu_map[0]=RAM;
        cpu_map[3]=SRAM;

        for(i=0;i<12;i++)
            for(j=0;j<0x400;j++)
                VRAM[i][j] = 0;

        // Rows 0-7 are zeroed so every VRAM tile is decoded again on first use. Row 8, including
        // its write-protect slot 64, is set to 1.
        for(i=0;i<65;i++){
            for(j=0;j<8;j++) CACHE_HIT[j][i] = 0;
            CACHE_HIT[8][i]=1;
        }

        // Pattern pages start on VRAM pages 0-7 with their own cache and dirty row before
        // mapper.Reset runs; name tables follow the header's mirroring.
        for(i=0;i<8;i++){
            ppu_map[i]=VRAM[i];
            patpix[i] = VRAM_CACHE[i];
            patdirty[i] = CACHE_HIT[i];
        }
        set_mirroring(mirroring);

        PPU_R0 = PPU_R1 = PPU_R2 = 0x00;

        bg_pattern_table_addr = spr_pattern_table_addr = ppu_addr_inc = 0;

        toggle_2005_2006 = false;
        loopy_v = loopy_t = loopy_x = 0;

        spr_ram_rw_ptr = read_2007_buffer = 0;
        // 0xff keeps the frame IRQ off until 0x4017 is written.
        frame_irq_enabled = 0xff;
        for(i=0;i<256;i++) spr_ram[i] = 0;
        for(i=0;i<32;i++) pal_ram[i] = 0;

		try{
			mapper.Reset();
		} catch(Exception e){
			return -1;
		}

        // P_BI 0x24 sets the interrupt-disable bit 0x04 and bit 5. P_ZN -1 reads as both Z and N
        // set, because it is not above 0 and has bit 7 set.
        A=X=Y=0;
        S=0xff;
        P_BI=0x24;
        P_C=P_V=0;
        P_ZN=-1;
        PC = read_mem(0xfffc) | (read_mem(0xfffd) << 8);
        int_pending = 0;
        // The CPU starts 72 units (6 cycles) in debt, which the first emulate_cpu_cycles call
        // subtracts from its budget.
        cyc_pending = -72;

        // The palette is rebuilt from the first 64 colors in order, with slot 0's alpha cleared as
        // the palette writes do, and zeroPalette_array is refilled to match it.
        for(i=0;i<0x40;i++){
            if(i==0) cur_palette[0] = nes_palette[i] & 0x00ffffff;
            else cur_palette[i] = nes_palette[i];
        }
        for(i=0;i<280;i++) zeroPalette_array[i] = cur_palette[0];

        // gui.adjust_cycle and gui.change_method are read only here, so changes to them take
        // effect at the next reset.
        cyc_normal = CYCLE_PER_LINE + gui.adjust_cycle;

        render_method = DEFAULT_RENDER_METHOD;
        if(gui.change_method != 0)
            render_method = gui.change_method;

        audio.init();

        return 0;
    }

    /**
     * Thread body. Each pass serves one request, then emulates a frame of 240 visible lines and 22
     * blank ones, until REQUEST_STOP returns. sprite0_hit_flag records, for each sprite row (up to
     * 16), whether sprite 0 hit the background on the last drawn frame; frames that are not drawn
     * use it to set the hit bit.
     */
    public final void run(){
        byte[] sprite0_hit_flag = new byte[16];

        exist = true;
        for(;;){
            // request is written by request() from another thread. Every handled case falls
            // through to one frame of emulation, except SLEEP, which spins without clearing it.
            // A request posted while another is handled stays for the next loop.
            int req=request;
            switch(req){
                case REQUEST_RESET:
                    // SRAM is written to its file before the machine is reset.
                    save_sram();
                    reset();
                break;

                case REQUEST_START:
                break;

                case REQUEST_SLEEP:
                    continue;

                // Writes SRAM, puts request back to REQUEST_START, clears exist and ends the
                // thread.
                case REQUEST_STOP:
                    save_sram();
                    request=REQUEST_START;
                    exist = false;
                    return;
                // Loads a state from the file named by gui.getSaveFile(param). An IOException only
                // leaves the switch early; the frame below still runs.
                case REQUEST_LOAD:
                {
                    SDbinding bind=null;
                    DataInputStream sis;
                    try{
                        bind=new SDbinding();
                        sis=bind.openDataInputStream(gui.getSaveFile(param));
                        if(sis!=null) load_state(sis);

                    } catch(IOException e){
                        break;
                    } finally {
                        bind.close();
                    }
                }
                break;

                // Saves a state to the same kind of slot file. A null stream writes nothing, and
                // an IOException only leaves the switch.
                case REQUEST_SAVE:
                {
                    SDbinding bind=null;
                    DataOutputStream sos;
                    try{
                        bind=new SDbinding();
                        sos=bind.openDataOutputStream(gui.getSaveFile(param));
                        if(sos!=null){
                            save_state(sos);
                            sos.flush();
                        }
                    } catch(IOException e){
                        break;
                    } finally {
                        bind.close();
                    }
                }
                break;

                // Cartridge images ignore a disk side change.
                case REQUEST_CHDISK:
                    if(disk_system)
                        mapper.SetDiskSide((byte)param);
                break;

                // Writes the disk image to a file named from param+1, left-padded with zeros to
                // seven characters: param 0 gives 001.NES and param 11 gives 012.NES.
                case REQUEST_WRDISK:
                {
                    if(disk_system){
                        SDbinding bind=null;
                        DataOutputStream sos;
                        try{
                            String s=""+(param+1)+".NES";
                            while(s.length()<7) s="0"+s;
                            bind=new SDbinding();
                            sos= bind.openDataOutputStream(s);
                            if(sos!=null){
                                save_disk_image(sos);
                                sos.flush();
                            }
                        } catch(IOException e){
                            break;
                        } finally {
                            bind.close();
                        }
                    }
                }
                break;
            }
            // The compare and clear run under the same lock as request(), so they cannot
            // interleave with a new post.
            synchronized(this){ if(request==req) request=REQUEST_START; }

            // Any Throwable during the frame drops the rest of it, including audio.doFrame and
            // gui.endFrame, and the loop returns to the request check.
            try{
                // With background or sprites on, the frame starts from the full loopy_t address.
                if((PPU_R1 & 0x18) !=0) loopy_v = loopy_t;
                // startFrame decides whether this frame is drawn. When it returns false, only CPU
                // time, HSync, scrolling and the sprite 0 bit are kept up.
                boolean do_render=gui.startFrame();
                int i,j,k,l,ii,jj,kk,spr;
                blank_line=false;
                for(i=0; i<240; i++){
                    if(do_render){
                        // A fresh 280-pixel line. Tiles start at index 8 - loopy_x and sprites at
                        // X + 8, so index 8 is screen column 0. The margins absorb fine scroll and
                        // sprites at the right edge: 33 tiles end by 272 and a sprite at X 255
                        // ends at 270.
                        int[] scanline=new int[280];

                        // In whole-line mode the CPU spends its full line budget before the line
                        // is drawn, so register writes made during it already affect this line. In
                        // TILE_RENDER the line is split into 80 units, HSync, 176, the horizontal
                        // copy, 84, then 32 before each of tiles 1-32 (or 1024 at once with the
                        // background off), totalling 1364 whatever cyc_normal is.
                        if(render_method != TILE_RENDER)
                            emulate_cpu_cycles(cyc_normal);
                        else
                            emulate_cpu_cycles(80);
                        mapper.HSync(i);
                        if(render_method == TILE_RENDER)
                            emulate_cpu_cycles(176);

                        if((PPU_R1 & 0x18) !=0){

                            // Each line takes the horizontal scroll bits, tile column and name
                            // table bit 10 (0x41f), from loopy_t; mask 0xFBE0 keeps the rest of
                            // loopy_v.
                            loopy_v = (loopy_v & 0xFBE0) | (loopy_t & 0x41f);

                        }

                        if(render_method == TILE_RENDER)
                            emulate_cpu_cycles(84);

                        if((PPU_R1 & 0x08) !=0){
                            // The fields are copied to locals once per line; the loop reads only
                            // these copies.
                            int tile_index_addr = loopy_v;
                            int tile_col_offset = loopy_x;
                            byte[][] pat_dirty = patdirty;
                            int[][] pat_pixel = patpix;
                            boolean latch_mapper = this.latch_mapper;
                            boolean exgfx_mapper= this.exgfx_mapper;

                            // Example: loopy_v 0x2C45 gives name_x 5, name_y 2, name table page 8
                            // + 3 = 11, byte 0x045 in that table, and row 2 inside each tile
                            // (pat_tbl_addr_y below).
                            int name_x = tile_index_addr & 0x1f;
                            int name_y = (tile_index_addr & 0x03e0) >> 5;
                            int name_nt_addr = ((tile_index_addr & 0x0c00) >> 10) + 8;
                            byte[] name_table = ppu_map[name_nt_addr];
                            int name_pos_addr = tile_index_addr & 0x03ff;

                            // One attribute byte covers 4x4 tiles, with two bits per 2x2 quadrant.
                            // The shift selects the quadrant and moves its bits into bits 2-3. For
                            // name_x 6 and name_y 10: attr_addr 0x3c0 + 16 + 1 = 0x3d1, shift 4 |
                            // 2 = 6, so bits 6-7 of the byte become bits 2-3 of attr_and.
                            int attr_addr = 0x3c0 + ((name_y >> 2) << 3) + (name_x >> 2);
                            int attr_shift = ((name_y & 0x02) << 1);
                            int attr_and   = ((name_table[attr_addr] & 0xff) << 2) >> (attr_shift | (name_x & 0x02));
                            attr_and      &= 0x0c;
                            // The first tile is shifted left by the fine X offset; with loopy_x 3,
                            // its pixels start at index 5.
                            int pix_count = 8 - tile_col_offset;
                            int pat_tbl_addr_y = (tile_index_addr & 0x7000) >> 12;
                            // 33 tiles cover 256 pixels plus the partial tile exposed by fine
                            // scroll.
                            for(k=0;k<33;k++){
                                int pat_addr,pix_addr,pat_bank;
                                int pattern;

                                // In tile mode the CPU runs between tiles, so its writes can
                                // affect the later tiles of this line.
                                if((render_method == TILE_RENDER) & (k!=0)) emulate_cpu_cycles(32);

                                // The mapper may return attribute bits for this name table
                                // position; a 0 result keeps the value from the attribute table.
                                if(exgfx_mapper)
                                    if((l = mapper.PPU_Latch_RenderScreen(1,name_pos_addr & 0x03ff)) !=0) attr_and = l;

                                // Pattern address: table base, plus 16 bytes per tile number, plus
                                // the row inside the tile.
                                pat_addr = bg_pattern_table_addr + ((name_table[name_pos_addr] & 0xff) << 4) + pat_tbl_addr_y;

                                // pattern becomes a tile number 0-511 across both tables. With 64
                                // tiles per 1K page it gives pat_bank, and with 8 ints per tile in
                                // the cache it gives pix_addr. Tile 0x145 lands in page 5, at ints
                                // 0x28-0x2f.
                                pattern=(pat_addr>>4)&0x1ff;
                                pat_bank = pattern >> 6;
                                pix_addr = (pattern & 0x3f)<<3;

                                // A stale tile (0 in its dirty row) is decoded from its raw 16
                                // bytes in ppu_map and then marked clean. Pages using row 8 never
                                // come here.
                                if(pat_dirty[pat_bank][pattern&0x3f] == 0){
                                    l = pix_addr<<1;
                                    for(ii=0;ii<8;ii++){
                                        jj = ppu_map[pat_bank][l+ii] & 0xff;
                                        kk = ppu_map[pat_bank][l+ii+8] & 0xff;
                                        int tmp = ( (jj & 0x01)     << 28 ) |
                                                  ( (kk & 0x01)   << 29 ) |
                                                  ( (jj & 0x02)   << 23 ) |
                                                  ( (kk & 0x02)   << 24 ) |
                                                  ( (jj & 0x04)   << 18 ) |
                                                  ( (kk & 0x04)   << 19 ) |
                                                  ( (jj & 0x08)   << 13 ) |
                                                  ( (kk & 0x08)   << 14 ) |
                                                  ( (jj & 0x10)   << 8  ) |
                                                  ( (kk & 0x10)   << 9  ) |
                                                  ( (jj & 0x20)   << 3  ) |
                                                  ( (kk & 0x20)   << 4  ) |
                                                  ( (jj & 0x40)   >> 2  ) |
                                                  ( (kk & 0x40)   >> 1  ) |
                                                  ( (jj & 0x80)   >> 7  ) |
                                                  ( (kk & 0x80)   >> 6  );

                                        // Adding 7 and flipping bit 2 in each nibble leaves bits
                                        // 2-3 set only for pixels 1-3. Pixel 0 gives 7^4 = 3,
                                        // masked to 0; pixel 1 gives 8^4 = 12; pixel 2 gives 13;
                                        // pixel 3 gives 14; all three mask to 12. No nibble
                                        // exceeds 10, so no carry reaches its neighbor.
                                        pat_pixel[pat_bank][pix_addr | ii] =
                                            tmp |
                                            (((tmp + 0x77777777) ^ 0x44444444) & 0xcccccccc);
                                    }

                                    pat_dirty[pat_bank][pattern&0x3f] = 1;
                                }

                                // One row of the tile; nibble n holds pixel n from the left.
                                pattern = pat_pixel[pat_bank][pix_addr | pat_tbl_addr_y];
                                // Fetches of tiles 0xFD and 0xFE from either table are reported
                                // with the full pattern address.
                                if(latch_mapper)
                                    if((pat_addr & 0x0ff0) == 0x0fd0 || (pat_addr & 0x0ff0) == 0x0fe0)
                                        mapper.PPU_Latch_FDFE(pat_addr);

                                // transparent pixels keep index 0 because their mask bits are clear
                                attr_and |= 3;
                                // Example: with attribute 2, attr_and is 0x0b. A pixel-1 nibble
                                // 0xd gives 0x09, palette slot 9, while a pixel-0 nibble 0 gives
                                // slot 0, the backdrop.
                                scanline[pix_count]   = cur_palette[attr_and & pattern];
                                scanline[pix_count+1] = cur_palette[attr_and & (pattern>>4)];
                                scanline[pix_count+2] = cur_palette[attr_and & (pattern>>8)];
                                scanline[pix_count+3] = cur_palette[attr_and & (pattern>>12)];
                                scanline[pix_count+4] = cur_palette[attr_and & (pattern>>16)];
                                scanline[pix_count+5] = cur_palette[attr_and & (pattern>>20)];
                                scanline[pix_count+6] = cur_palette[attr_and & (pattern>>24)];
                                scanline[pix_count+7] = cur_palette[attr_and & (pattern>>28)];
                                pix_count+=8;

                                // Every second tile may enter a new attribute quadrant, and every
                                // fourth moves to the next attribute byte. After tile column 31,
                                // the scan wraps to column 0 of the horizontally adjacent table
                                // (page XOR 1), rewinding the name position by 32 and the
                                // attribute position by 8 before its usual step.
                                name_x++;
                                name_pos_addr++;
                                if((name_x & 0x0001) ==0){
                                    if((name_x & 0x0003) ==0){
                                        if((name_x & 0x001F) ==0){
                                            name_pos_addr = name_pos_addr - 0x0020;
                                            attr_addr = attr_addr - 0x0008;
                                            name_table = ppu_map[name_nt_addr ^ 1];
                                            name_x = name_x - 0x0020;
                                        }
                                        attr_addr++;
                                    }
                                    // Recomputes the quadrant bits for the new horizontal
                                    // position; the vertical part, attr_shift, stays fixed for the
                                    // line.
                                    attr_and   = ((name_table[attr_addr] & 0xff)<< 2) >> (attr_shift | (name_x & 0x02));
                                    attr_and   &= 0x0c;
                                }
                            }
                        }else{
                            // With the background off, the line is filled with the backdrop color.
                            System.arraycopy(zeroPalette_array,0,scanline,0,280);

                            if(render_method == TILE_RENDER)
                                emulate_cpu_cycles(1024);
                        }

                        // r2 collects the sprite 0 hit and overflow bits and is stored back to
                        // PPU_R2 once all sprites are done.
                        if((PPU_R1 & 0x10) !=0){
                            int r2=PPU_R2;
                            int[] wk_spr_ram = spr_ram;
                            boolean latch_mapper = this.latch_mapper;
                            byte[][] spr_dirty = patdirty;
                            int[][] spr_pixel = patpix;
                            int ist = 0;

                            int sprite_size = (PPU_R0 & 0x20) !=0 ? 16 : 8;

                            // Every mapper except 9 takes this path. Sprites are drawn from 63
                            // down to 0, so lower numbers paint last and stay on top. There is no
                            // per-line limit here; ist only counts sprites for the overflow bit.
                            if(mapper_no!=9){
                                if(exgfx_mapper) mapper.PPU_Latch_RenderScreen(0,0);

                                for(spr = 63; spr >= 0; spr--){
                                    j = spr << 2;
                                    l = i - (wk_spr_ram[j] + 1);
                                    if(l< 0 || l>= sprite_size) continue;
                                    ist++;
                                    k=wk_spr_ram[j+1];
                                    int tile_sprite_color = wk_spr_ram[j+2];
                                    int v_flip = tile_sprite_color & 0x80;
                                    int h_flip = tile_sprite_color & 0x40;
                                    int sprite_bg_priority = tile_sprite_color & 0x20;
                                    int tile_Y = l;
                                    // +8 skips the left margin of the scanline buffer.
                                    int tile_X = wk_spr_ram[j+3] + 8;

                                    // Vertical flip reads the rows bottom-up: row 0 of a 16-high
                                    // sprite reads row 15.
                                    if(v_flip !=0) tile_Y = (sprite_size - 1) - tile_Y;

                                    // Only the tile number is compared here, and the reported
                                    // address is tile times 16.
                                    if(latch_mapper)
                                        if((k&0xff)==0xfd || (k&0xff) == 0xfe) mapper.PPU_Latch_FDFE(k<<4);

                                    // For 16-high sprites, bit 0 of the tile picks the table, and
                                    // the pair is (tile & ~1, tile | 1). Tile 0x13 gives 0x112
                                    // above and 0x113 below from the 0x1000 table; tile 0x12 gives
                                    // 0x12 and 0x13 from table 0.
                                    if(sprite_size==16){
                                        if((k&1)!=0){
                                            k+=256;
                                            if(tile_Y < 8) k--;
                                        }else{
                                            if(tile_Y >= 8) k++;
                                        }
                                    }else{
                                        // 8-high sprites use the table from 0x2000 bit 3: 0x1000
                                        // >> 4 adds 0x100 to the tile number.
                                        k+=spr_pattern_table_addr>>4;
                                    }

                                    int pat_bank = k >> 6;
                                    int pix_addr = (k & 0x3f)<<3;

                                    // Stale tiles are decoded exactly as for the background.
                                    if(spr_dirty[pat_bank][k&0x3f] == 0){
                                        int src = pix_addr<<1;
                                        for(ii=0;ii<8;ii++){
                                            jj = ppu_map[pat_bank][src+ii] & 0xff;
                                            kk = ppu_map[pat_bank][src+ii+8] & 0xff;

                                            int tmp = ( (jj & 0x01)   << 28 ) |
                                                      ( (kk & 0x01)   << 29 ) |
                                                      ( (jj & 0x02)   << 23 ) |
                                                      ( (kk & 0x02)   << 24 ) |
                                                      ( (jj & 0x04)   << 18 ) |
                                                      ( (kk & 0x04)   << 19 ) |
                                                      ( (jj & 0x08)   << 13 ) |
                                                      ( (kk & 0x08)   << 14 ) |
                                                      ( (jj & 0x10)   << 8  ) |
                                                      ( (kk & 0x10)   << 9  ) |
                                                      ( (jj & 0x20)   << 3  ) |
                                                      ( (kk & 0x20)   << 4  ) |
                                                      ( (jj & 0x40)   >> 2  ) |
                                                      ( (kk & 0x40)   >> 1  ) |
                                                      ( (jj & 0x80)   >> 7  ) |
                                                      ( (kk & 0x80)   >> 6  );
                                            spr_pixel[pat_bank][pix_addr | ii] =
                                                tmp |
                                                (((tmp + 0x77777777) ^ 0x44444444) & 0xcccccccc);
                                        }
                                        spr_dirty[pat_bank][k&0x3f] = 1;
                                    }

                                    // Row tile_Y & 7 of the chosen tile; for 16-high sprites the
                                    // half was already picked through k.
                                    int pattern_idx = spr_pixel[pat_bank][pix_addr | (tile_Y & 7)];
                                    // Sprite colors use palette slots 16-31, and attribute bits
                                    // 0-1 pick a group of four: attribute 2 gives base 0x18.
                                    int spr_palette=(tile_sprite_color&3) << 2|0x10;

                                    // Sprite 0 hit: when this sprite row has any non-zero pixel,
                                    // the eight pixels already in the line under it are compared
                                    // with the backdrop color, and any difference counts as a hit.
                                    // The result is also stored per row in sprite0_hit_flag for
                                    // undrawn frames.
                                    if(spr == 0){
                                        sprite0_hit_flag[l] = 0;
                                        if(pattern_idx !=0){
                                            int sp_bg = zeroPalette_array[0];
                                            for(ii=0;ii<8;ii++){
                                                if(scanline[tile_X+ii] != sp_bg){
                                                    r2|=0x40;
                                                    sprite0_hit_flag[l] = 1;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Sprites behind the background paint only pixels still equal
                                    // to the backdrop color, and only where their own pixel is
                                    // non-zero.
                                    if(sprite_bg_priority !=0){
                                        int sp_bg = zeroPalette_array[0];
                                        // With horizontal flip, the nibbles are taken from 7 down
                                        // to 0, so the tile's rightmost pixel lands at tile_X.
                                        if(h_flip !=0){
                                            if(scanline[tile_X] == sp_bg){
                                                if((k = pattern_idx >> 28 &3) !=0) scanline[tile_X] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+1] == sp_bg){
                                                if((k = pattern_idx >> 24 &3) !=0)scanline[tile_X+1] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+2] == sp_bg){
                                                if((k = pattern_idx >> 20 &3) !=0)scanline[tile_X+2] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+3] == sp_bg){
                                                if((k = pattern_idx >> 16 &3) !=0)scanline[tile_X+3] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+4] == sp_bg){
                                                if((k = pattern_idx >> 12 &3) !=0)scanline[tile_X+4] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+5] == sp_bg){
                                                if((k = pattern_idx >> 8 &3) !=0)scanline[tile_X+5] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+6] == sp_bg){
                                                if((k = pattern_idx >> 4 &3) !=0)scanline[tile_X+6] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+7] == sp_bg){
                                                if((k = pattern_idx &3) !=0)scanline[tile_X+7] = cur_palette[ k | spr_palette];
                                            }
                                        }else{
                                            if(scanline[tile_X] == sp_bg){
                                                if((k = pattern_idx &3) !=0)scanline[tile_X] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+1] == sp_bg){
                                                if((k = pattern_idx >> 4 &3) !=0)scanline[tile_X+1] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+2] == sp_bg){
                                                if((k = pattern_idx >> 8 &3) !=0)scanline[tile_X+2] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+3] == sp_bg){
                                                if((k = pattern_idx >> 12 &3) !=0)scanline[tile_X+3] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+4] == sp_bg){
                                                if((k = pattern_idx >> 16 &3) !=0)scanline[tile_X+4] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+5] == sp_bg){
                                                if((k = pattern_idx >> 20 &3) !=0)scanline[tile_X+5] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+6] == sp_bg){
                                                if((k = pattern_idx >> 24 &3) !=0)scanline[tile_X+6] = cur_palette[ k | spr_palette];
                                            }
                                            if(scanline[tile_X+7] == sp_bg){
                                                if((k = pattern_idx >> 28 &3) !=0)scanline[tile_X+7] = cur_palette[ k | spr_palette];
                                            }
                                        }
                                    }else{
                                        // Sprites in front overwrite every pixel where their own
                                        // pixel is non-zero.
                                        if(h_flip !=0){
                                            if((k = pattern_idx >> 28 &3) !=0) scanline[tile_X] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 24 &3) !=0) scanline[tile_X+1] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 20 &3) !=0) scanline[tile_X+2] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 16 &3) !=0) scanline[tile_X+3] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 12 &3) !=0) scanline[tile_X+4] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 8 &3) !=0) scanline[tile_X+5] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 4 &3) !=0) scanline[tile_X+6] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx &3) !=0) scanline[tile_X+7] = cur_palette[ k | spr_palette];
                                        }else{
                                            if((k = pattern_idx &3) !=0) scanline[tile_X] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 4 &3) !=0) scanline[tile_X+1] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 8 &3) !=0) scanline[tile_X+2] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 12 &3) !=0) scanline[tile_X+3] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 16 &3) !=0) scanline[tile_X+4] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 20 &3) !=0) scanline[tile_X+5] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 24 &3) !=0) scanline[tile_X+6] = cur_palette[ k | spr_palette];
                                            if((k = pattern_idx >> 28 &3) !=0) scanline[tile_X+7] = cur_palette[ k | spr_palette];
                                        }
                                    }
                                }
                            }else{

                                // front-to-back with per-pixel ownership and an 8 sprite limit
                                int[] sprite_draw_pixel = new int[280];
                                // Lower-numbered sprites come first here. A pixel once claimed in
                                // sprite_draw_pixel is never painted again, and the loop ends
                                // after the eighth sprite drawn on the line.
                                for(spr = 0; spr < 64; spr++){
                                    j = spr << 2;
                                    l = i - (wk_spr_ram[j] + 1);
                                    if(l< 0 || l>= sprite_size) continue;
                                    k=wk_spr_ram[j+1];
                                    int tile_sprite_color = wk_spr_ram[j+2];
                                    int v_flip = tile_sprite_color & 0x80;
                                    int h_flip = tile_sprite_color & 0x40;
                                    int sprite_bg_priority = tile_sprite_color & 0x20;
                                    int tile_Y = l;
                                    int tile_X = wk_spr_ram[j+3] + 8;

                                    if(v_flip !=0) tile_Y = (sprite_size - 1) - tile_Y;

                                    // On this path, fetches of tiles 0xFD and 0xFE are reported
                                    // whether or not latch_mapper is set.
                                    if((k&0xff)==0xfd || (k&0xff) == 0xfe) mapper.PPU_Latch_FDFE(k<<4);

                                    if(sprite_size==16){
                                        if((k&1)!=0){
                                            k+=256;
                                            if(tile_Y < 8) k--;
                                        }else{
                                            if(tile_Y >= 8) k++;
                                        }
                                    }else{
                                        k+=spr_pattern_table_addr>>4;
                                    }

                                    int pat_bank = k >> 6;
                                    int pix_addr = (k & 0x3f)<<3;
                                    if(spr_dirty[pat_bank][k&0x3f] == 0){
                                        int src = pix_addr<<1;
                                        for(ii=0;ii<8;ii++){
                                            jj = ppu_map[pat_bank][src+ii] & 0xff;
                                            kk = ppu_map[pat_bank][src+ii+8] & 0xff;
                                            int tmp = ( (jj & 0x01)   << 28 ) |
                                                      ( (kk & 0x01)   << 29 ) |
                                                      ( (jj & 0x02)   << 23 ) |
                                                      ( (kk & 0x02)   << 24 ) |
                                                      ( (jj & 0x04)   << 18 ) |
                                                      ( (kk & 0x04)   << 19 ) |
                                                      ( (jj & 0x08)   << 13 ) |
                                                      ( (kk & 0x08)   << 14 ) |
                                                      ( (jj & 0x10)   << 8  ) |
                                                      ( (kk & 0x10)   << 9  ) |
                                                      ( (jj & 0x20)   << 3  ) |
                                                      ( (kk & 0x20)   << 4  ) |
                                                      ( (jj & 0x40)   >> 2  ) |
                                                      ( (kk & 0x40)   >> 1  ) |
                                                      ( (jj & 0x80)   >> 7  ) |
                                                      ( (kk & 0x80)   >> 6  );
                                            spr_pixel[pat_bank][pix_addr | ii] =
                                                tmp |
                                                (((tmp + 0x77777777) ^ 0x44444444) & 0xcccccccc);
                                        }
                                        spr_dirty[pat_bank][k&0x3f] = 1;
                                    }

                                    int pattern_idx = spr_pixel[pat_bank][pix_addr | (tile_Y & 7)];
                                    int spr_palette=(tile_sprite_color&3) << 2|0x10;

                                    if(spr == 0){
                                        sprite0_hit_flag[l] = 0;
                                        if(pattern_idx !=0){
                                            int sp_bg = zeroPalette_array[0];
                                            for(ii=0;ii<8;ii++){
                                                if(scanline[tile_X+ii] != sp_bg){
                                                    r2|=0x40;
                                                    sprite0_hit_flag[l] = 1;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // A pixel is painted only when no earlier sprite owns it, the
                                    // line shows the backdrop color there, and the sprite pixel is
                                    // non-zero; painting claims the pixel.
                                    if(sprite_bg_priority !=0){
                                        int sp_bg = zeroPalette_array[0];
                                        if(h_flip !=0){
                                            if(sprite_draw_pixel[tile_X+0] == 0){
                                                if(scanline[tile_X+0] == sp_bg){
                                                    if((k=((pattern_idx>>28)&3))!=0){
                                                        scanline[tile_X+0] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+0] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+1] == 0){
                                                if(scanline[tile_X+1] == sp_bg){
                                                    if((k=((pattern_idx>>24)&3))!=0){
                                                        scanline[tile_X+1] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+1] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+2] == 0){
                                                if(scanline[tile_X+2] == sp_bg){
                                                    if((k=((pattern_idx>>20)&3))!=0){
                                                        scanline[tile_X+2] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+2] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+3] == 0){
                                                if(scanline[tile_X+3] == sp_bg){
                                                    if((k=((pattern_idx>>16)&3))!=0){
                                                        scanline[tile_X+3] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+3] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+4] == 0){
                                                if(scanline[tile_X+4] == sp_bg){
                                                    if((k=((pattern_idx>>12)&3))!=0){
                                                        scanline[tile_X+4] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+4] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+5] == 0){
                                                if(scanline[tile_X+5] == sp_bg){
                                                    if((k=((pattern_idx>>8)&3))!=0){
                                                        scanline[tile_X+5] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+5] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+6] == 0){
                                                if(scanline[tile_X+6] == sp_bg){
                                                    if((k=((pattern_idx>>4)&3))!=0){
                                                        scanline[tile_X+6] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+6] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+7] == 0){
                                                if(scanline[tile_X+7] == sp_bg){
                                                    if((k=(pattern_idx&3))!=0){
                                                        scanline[tile_X+7] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+7] = 1 ;
                                                    }
                                                }
                                            }
                                        }else{
                                            if(sprite_draw_pixel[tile_X+0] == 0){
                                                if(scanline[tile_X+0] == sp_bg){
                                                    if((k=(pattern_idx&3))!=0){
                                                        scanline[tile_X+0] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+0] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+1] == 0){
                                                if(scanline[tile_X+1] == sp_bg){
                                                    if((k=((pattern_idx>>4)&3))!=0){
                                                        scanline[tile_X+1] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+1] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+2] == 0){
                                                if(scanline[tile_X+2] == sp_bg){
                                                    if((k=((pattern_idx>>8)&3))!=0){
                                                        scanline[tile_X+2] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+2] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+3] == 0){
                                                if(scanline[tile_X+3] == sp_bg){
                                                    if((k=((pattern_idx>>12)&3))!=0){
                                                        scanline[tile_X+3] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+3] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+4] == 0){
                                                if(scanline[tile_X+4] == sp_bg){
                                                    if((k=((pattern_idx>>16)&3))!=0){
                                                        scanline[tile_X+4] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+4] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+5] == 0){
                                                if(scanline[tile_X+5] == sp_bg){
                                                    if((k=((pattern_idx>>20)&3))!=0){
                                                        scanline[tile_X+5] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+5] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+6] == 0){
                                                if(scanline[tile_X+6] == sp_bg){
                                                    if((k=((pattern_idx>>24)&3))!=0){
                                                        scanline[tile_X+6] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+6] = 1 ;
                                                    }
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+7] == 0){
                                                if(scanline[tile_X+7] == sp_bg){
                                                    if((k=((pattern_idx>>28)&3))!=0){
                                                        scanline[tile_X+7] = cur_palette[ k | spr_palette];
                                                        sprite_draw_pixel[tile_X+7] = 1 ;
                                                    }
                                                }
                                            }
                                        }
                                    }else{
                                        // Sprites in front skip the backdrop test but still
                                        // respect pixel ownership.
                                        if(h_flip !=0){
                                            if(sprite_draw_pixel[tile_X+0] == 0){
                                                if((k=((pattern_idx>>28)&3)) !=0){
                                                    scanline[tile_X+0] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+0] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+1] == 0){
                                                if((k=((pattern_idx>>24)&3)) !=0){
                                                    scanline[tile_X+1] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+1] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+2] == 0){
                                                if((k=((pattern_idx>>20)&3)) !=0){
                                                    scanline[tile_X+2] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+2] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+3] == 0){
                                                if((k=((pattern_idx>>16)&3)) !=0){
                                                    scanline[tile_X+3] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+3] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+4] == 0){
                                                if((k=((pattern_idx>>12)&3)) !=0){
                                                    scanline[tile_X+4] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+4] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+5] == 0){
                                                if((k=((pattern_idx>>8)&3)) !=0){
                                                    scanline[tile_X+5] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+5] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+6] == 0){
                                                if((k=((pattern_idx>>4)&3)) !=0){
                                                    scanline[tile_X+6] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+6] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+7] == 0){
                                                if((k=(pattern_idx&3)) !=0){
                                                    scanline[tile_X+7] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+7] = 1 ;
                                                }
                                            }
                                        }else{
                                            if(sprite_draw_pixel[tile_X+0] == 0){
                                                if((k=(pattern_idx&3)) !=0){
                                                    scanline[tile_X+0] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+0] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+1] == 0){
                                                if((k=((pattern_idx>>4)&3)) !=0){
                                                    scanline[tile_X+1] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+1] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+2] == 0){
                                                if((k=((pattern_idx>>8)&3)) !=0){
                                                    scanline[tile_X+2] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+2] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+3] == 0){
                                                if((k=((pattern_idx>>12)&3)) !=0){
                                                    scanline[tile_X+3] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+3] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+4] == 0){
                                                if((k=((pattern_idx>>16)&3)) !=0){
                                                    scanline[tile_X+4] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+4] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+5] == 0){
                                                if((k=((pattern_idx>>20)&3)) !=0){
                                                    scanline[tile_X+5] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+5] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+6] == 0){
                                                if((k=((pattern_idx>>24)&3)) !=0){
                                                    scanline[tile_X+6] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+6] = 1 ;
                                                }
                                            }
                                            if(sprite_draw_pixel[tile_X+7] == 0){
                                                if((k=((pattern_idx>>28)&3)) !=0){
                                                    scanline[tile_X+7] = cur_palette[ k | spr_palette];
                                                    sprite_draw_pixel[tile_X+7] = 1 ;
                                                }
                                            }
                                        }
                                    }

                                    // ist counts every sprite on the line, including one whose row
                                    // is all transparent, and reaching 8 stops the loop.
                                    ist++;
                                    if(ist==8) break;
                                }
                            }

                            // The overflow bit 0x20 follows the count of the latest line with
                            // sprites on; 0xdF clears only that bit.
                            if(ist >= 8) r2|=0x20;
                            else r2&=0xdF;
                            PPU_R2=r2;
                        }

                        // Vertical step at the end of a line. Fine Y counts to 7, then the tile
                        // row advances. Row 29 wraps to 0 and switches to the vertically adjacent
                        // table; row 31 wraps to 0 without switching. Example: 0x73A0 (fine 7, row
                        // 29) becomes 0x0800.
                        if((PPU_R1 & 0x18)!=0){
                            if((loopy_v & 0x7000)==0x7000){
                                loopy_v = loopy_v & 0x8fff;
                                switch(loopy_v & 0x03e0){
                                case 0x03a0:
                                    loopy_v ^= 0x0800;
                                    loopy_v = loopy_v & 0xfc1f;
                                    break;
                                case 0x03e0:
                                    loopy_v = loopy_v & 0xfc1f;
                                    break;
                                default:
                                    loopy_v += 0x20;
                                    break;
                                }
                            }else{
                                loopy_v += 0x1000;
                            }
                        }

                        if(do_render && i>=8 && i<232)
                            System.arraycopy(scanline,8,gui.fb,(i-8)<<8,256);
                    }else{

                        // Undrawn lines keep CPU time, HSync and scroll stepping the same as drawn
                        // ones. The sprite 0 bit comes from the row flags saved on the last drawn
                        // frame, not from pixels.
                        emulate_cpu_cycles(cyc_normal);
                        mapper.HSync(i);

                        if((PPU_R1 & 0x18)!=0){
                            loopy_v = (loopy_v & 0xFBE0) | (loopy_t & 0x41f);
                            if((PPU_R1 & 0x10)!=0){
                                int sprite_size = (PPU_R0 & 0x20)!=0 ? 16 : 8;
                                // l uses sprite 0's current Y; rows that were never drawn still
                                // read 0.
                                l = (i - (spr_ram[0] + 1));

                                if(l>=0 && l< sprite_size)
                                    if(sprite0_hit_flag[l] !=0)
                                        PPU_R2|=0x40;
                            }

                            if((loopy_v & 0x7000)==0x7000){
                                loopy_v = loopy_v & 0x8fff;
                                switch(loopy_v & 0x03e0){
                                case 0x03a0:
                                    loopy_v ^= 0x0800;
                                    loopy_v = loopy_v & 0xfc1f;
                                    break;
                                case 0x03e0:
                                    loopy_v = loopy_v & 0xfc1f;
                                    break;
                                default:
                                    loopy_v += 0x20;
                                    break;
                                }
                            }else{
                                loopy_v += 0x1000;
                            }
                        }
                    }
                }

                // Raised once per frame after the visible lines, while 0x4017 has bits 6 and 7
                // clear.
                if((frame_irq_enabled & 0xc0) ==0) int_pending|=IRQ_FRAMEIRQ;

                blank_line=true;
                for(i=240;i<=261;i++){
                    if(i==240) mapper.VSync();
                    if(i==241){
                        PPU_R2|=0x80;
                        if((PPU_R0 & 0x80)!=0) int_pending |= IRQ_NMI;
                    }
                    if(i==261){
                        PPU_R2&=0x3f;
                    }
                    emulate_cpu_cycles(cyc_normal);
                    mapper.HSync(i);
                }

                // Audio for the frame is produced before the drawn frame is handed back to the
                // front end.
                audio.doFrame();
                if(do_render) gui.endFrame();
            } catch(Throwable e){
                continue;
            }
        }
    }

    /**
     * Writes a snapshot in a fixed order that load_state reads back field by field, so the two
     * must change together. Bank mappings are stored as indexes from get_index: four ints for
     * program pages 4-7, or the disk side and three -1 for disk images. Each PPU page gets a VROM
     * flag plus an index. PreStateSave runs first and StateSave last.
     */
    private final void save_state(DataOutputStream fos)throws  IOException{
        mapper.PreStateSave();
        fos.write(RAM);
        if(!disk_system){
            // -1 marks a page that is not one of the ROM arrays.
            for(int i=4;i<8;i++)
                fos.writeInt(get_index(cpu_map[i],ROM));
        }
        else{
            fos.writeInt(mapper.GetDiskSide()&0xff);
            for(int i = 5; i < 8; i++) fos.writeInt(-1);
        }

        fos.writeInt(cyc_pending);
        fos.writeInt(A);
        fos.writeInt(X);
        fos.writeInt(Y);
        fos.writeInt(S);
        fos.writeInt(PC);

        // Packs the split flags into one status byte. With P_BI 0x24, P_C 1, P_V 0x80 and P_ZN 0,
        // the result is 0x24 | 1 | 0x40 | 2 = 0x67.
        int pz=P_BI&0x3c;
        pz|=P_C&1;
        pz|=(P_V>>1)&0x40;
        pz|=P_ZN&0x80;
        if(P_ZN <= 0) pz|=0x02;
        fos.writeInt(pz);
        // All 12 VRAM pages are stored raw, followed by the mapping of each PPU page.
        for(int i=0;i<12;i++) fos.write(VRAM[i]);
        for(int i=0;i<12;i++){
            int index;
            if((index=get_index(ppu_map[i],VROM))!=-1){
                fos.writeBoolean(true);
                fos.writeInt(index);
            }else{
                fos.writeBoolean(false);
                fos.writeInt(get_index(ppu_map[i],VRAM));
            }
        }
        for(int i=0;i<spr_ram.length;i++) fos.writeInt(spr_ram[i]);
        for(int i=0;i<pal_ram.length;i++) fos.writeInt(pal_ram[i]);
        fos.writeInt(PPU_R0);
        fos.writeInt(PPU_R1);
        fos.writeInt(PPU_R2);
        fos.writeInt(bg_pattern_table_addr);
        fos.writeInt(spr_pattern_table_addr);
        fos.writeInt(ppu_addr_inc);
        fos.writeBoolean(toggle_2005_2006);
        fos.writeInt(loopy_t);
        fos.writeInt(loopy_v);
        fos.writeInt(loopy_x);
        fos.writeInt(spr_ram_rw_ptr);
        fos.writeInt(read_2007_buffer);
        fos.writeInt(frame_irq_enabled);
        fos.write(SRAM);
        // Disk images also store 32K: pages 3-6 of cpu_map, 8K each.
        if(disk_system){ for(int i = 3; i <= 6; i++) fos.write(cpu_map[i],0,0x2000);}
        mapper.StateSave(fos);
    }

    /**
     * Reads the layout written by save_state and rebuilds the values derived from it: patpix and
     * patdirty from the page mappings, cur_palette and zeroPalette_array from pal_ram, and the two
     * spare bytes of the disk pages. Each field must be read in exactly the order save_state
     * writes it.
     */
    private final void load_state(DataInputStream fis)throws IOException{
        fis.readFully(RAM);
        if(!disk_system)
            for(int i=4; i<8; i++){
            int num=fis.readInt();
            // -1 leaves the page as it is currently mapped.
            if(num!=-1) cpu_map[i]=ROM[num];
            }
        else{
            mapper.SetDiskSide((byte)fis.readInt());
            for(int i = 5; i < 8; i++) fis.readInt();
        }

        cyc_pending=fis.readInt();
        A=fis.readInt();
        X=fis.readInt();
        Y=fis.readInt();
        S=fis.readInt();
        PC=fis.readInt();

        // Unpacks the status byte. 0x02 (Z only) gives (0x02 ^ 2) | 0x80000000, a negative P_ZN
        // that reads as Z. 0x80 gives 0x82, positive with bit 7 set, so N but not Z. 0 gives 2,
        // neither.
        int pz=fis.readInt();
        P_BI=pz&0x3c;
        P_C=pz&0x01;
        P_V=(pz&0x40)<<1;
        P_ZN=(pz&0x82)^2;
        P_ZN|=((pz&2)<<30);

        for(int i=0;i<12;i++) fis.readFully(VRAM[i]);
        for(int i=0;i<12;i++){
            boolean vrombank=fis.readBoolean();
            int num=fis.readInt();
            if(vrombank){
                ppu_map[i]=VROM[num];
                // Pattern pages also switch caches: VROM pages use the always-clean row 8, VRAM
                // pages their own row.
                if(i<8){
                    patpix[i] = VROM_CACHE[num];
                    patdirty[i] = CACHE_HIT[8];
                }
            }else{
                ppu_map[i]=VRAM[num];
                if(i<8){
                    patpix[i] = VRAM_CACHE[num];
                    patdirty[i] = CACHE_HIT[num];
                }
            }
        }

        for(int i=0;i<spr_ram.length;i++)
            spr_ram[i] = fis.readInt();

        // Each palette slot is re-resolved through nes_palette, with slot 0's alpha cleared as
        // elsewhere.
        for(int i=0;i<pal_ram.length;i++){
            pal_ram[i]=fis.readInt();
            if(i==0)
                cur_palette[i] = nes_palette[pal_ram[i]] & 0x00ffffff;
            else
                cur_palette[i] = nes_palette[pal_ram[i]];
        }
        for(int i=0;i<280;i++)
            zeroPalette_array[i] = cur_palette[0];

        PPU_R0=fis.readInt();
        PPU_R1=fis.readInt();
        PPU_R2=fis.readInt();

        bg_pattern_table_addr=fis.readInt();
        spr_pattern_table_addr=fis.readInt();
        ppu_addr_inc=fis.readInt();

        toggle_2005_2006=fis.readBoolean();
        loopy_t=fis.readInt();
        loopy_v=fis.readInt();
        loopy_x=fis.readInt();
        spr_ram_rw_ptr=fis.readInt();
        read_2007_buffer=fis.readInt();
        // VRAM contents were replaced above, so every VRAM tile is marked stale, and slot 64 of
        // rows 0-7 returns to 0, allowing writes.
        for(int i=0;i<8;i++)
            for(int j=0;j<65;j++)
                CACHE_HIT[i][j] = 0;

        frame_irq_enabled = fis.readInt();

        fis.readFully(SRAM);
        if(disk_system){
            for(int i = 3; i<=6; i++) fis.readFully(cpu_map[i],0, 0x2000);
            // Restores the copies of each next page's first two bytes, which instructions running
            // past a page end read.
            for(int i = 3; i<6; i++){
                cpu_map[i][0x2000] = cpu_map[i+1][0x0000];
                cpu_map[i][0x2001] = cpu_map[i+1][0x0001];
            }
        }

        mapper.StateLoad(fis);
    }


    /**
     * Writes the battery file named by gui.getSramSaveFile(). Cartridge images get raw SRAM after
     * PreStateSave; disk images get the whole disk in the save_disk_image layout. Returns 0 on
     * success, and -1 when there is no name or stream or an IOException occurs.
     */
    private final int save_sram(){
        int rc = -1;

    String sram_file_name=gui.getSramSaveFile();
        if(sram_file_name==null) return rc;
    SDbinding bind=null;
    DataOutputStream sos;
    try{
           bind= new SDbinding();
           sos = bind.openDataOutputStream(sram_file_name);
           if(sos!=null){
        if(!disk_system){
            mapper.PreStateSave();
        sos.write(SRAM);
            sos.flush();
        rc=0;
        }else{
            sos.write('F');
            sos.write('D');
            sos.write('S');
            sos.write(0x1a);
            sos.write(num_DISK_banks);
            for(int i =  5; i < 16; i++) sos.write(0x00);
            if(num_DISK_banks > 0)
                for(int i = 0; i < num_DISK_banks; i++) sos.write(DISK[i],0,65500);
            sos.flush();
            rc=0;
            }
           }
    } catch(IOException de){
    } finally {
        bind.close();
    }
        return rc;
    }

    /**
     * Counterpart of save_sram: it reads SRAM, or for disk images skips the 16-byte header and
     * reads each side back into DISK. Returns 0 once a stream has been opened and read, -1 when
     * there is no name or stream or an IOException occurs.
     */
    private final int load_sram(){
        int rc=-1;
        String sram_file_name=gui.getSramSaveFile();
        if(sram_file_name==null) return rc;
        DataInputStream sis;
        SDbinding bind=null;
    try{
        bind=new SDbinding();
        sis=bind.openDataInputStream(sram_file_name);
        if(sis!=null){
        if(!disk_system){
            sis.read(SRAM);
            rc=0;
        }else{
            for(int i = 0; i < 16; i++)
                sis.read();
            if(num_DISK_banks > 0)
                for(int i = 0; i < num_DISK_banks; i++) sis.read(DISK[i],0,65500);
            rc=0;
         }
        }
        } catch(IOException de){
    } finally {
        bind.close();
    }
        return rc;
    }

    /**
     * param is written before the volatile request field, so when run() sees the new request it
     * also sees its param.
     */
    public final synchronized void request(int request,int param){
        this.param=param;
        this.request=request;
    }

    /**
     * Finds an array by identity, not content, and returns its index or -1, also -1 when from is
     * null; save_state uses it to turn page references into numbers.
     */
    private final int get_index(byte[] target, byte[][] from){
        if(from == null) return -1;

        for(int i=0;i< from.length;i++)
            if(target == from[i])
                return i;
        return -1;
    }


    public final boolean is_blank_line(){
        return blank_line;
    }

    public final boolean is_disk_system(){
        return disk_system;
    }
    /**
     * Returns 0 before any mapper exists.
     */
    public final byte get_disk_side(){
        if(mapper == null) return 0;
        return mapper.GetDiskSide();
    }
    public final int get_default_cycle_line(){
        return CYCLE_PER_LINE;
    }

    /**
     * CPU read of one byte, dispatched on the 8K page: RAM; PPU registers by address & 7, so
     * 0x2000-0x3fff repeat every 8 bytes; I/O and the mapper at 0x4018 and up; then cpu_map for
     * 0x6000 and up. Several register reads change state, so a read can have side effects.
     */
    private final int read_mem(int address){
        int i;

        switch(address>>13){
        case 0:
            return RAM[address&0x7ff]&0xff;
        case 1:
        switch(address&7){
            case 1:
                return PPU_R1;
            // Returns the status, then clears the vblank bit and the 0x2005/0x2006 latch.
            case 2:
                toggle_2005_2006 = false;
                i=PPU_R2;
                PPU_R2&=0x7f;

                return i;
            case 3:
                return spr_ram_rw_ptr;
            // Reads sprite memory and advances the pointer, wrapping at 256.
            case 4:
                i=spr_ram[spr_ram_rw_ptr];
                spr_ram_rw_ptr=(spr_ram_rw_ptr+1)&0xff;
                return i;
            // Reads at loopy_v, then steps it by 1 or 32 within 16 bits. Addresses 0x3000 and up
            // return palette RAM directly. Lower ones return the buffered byte and buffer the new
            // one, so reading at 0x2000 and then 0x2001 first yields the old buffer and then
            // 0x2000's byte.
            case 7:
                i=loopy_v&0x3fff;
                loopy_v+=ppu_addr_inc;
                loopy_v&=0xffff;
                if(i >= 0x3000)
                    return pal_ram[i&0x1f];

                int tmp2 = read_2007_buffer;
                read_2007_buffer = ppu_map[i>>10][i&0x3ff] & 0xff;
                return tmp2;

            default:
                return 0;
            }
        case 2:
            if(address >= 0x4018){
                return mapper.MemoryReadLow(address);
            }else{
            switch(address&0x1f){
                // Bit 6 reports the frame IRQ while it is enabled.
                case 0x15:
                if((frame_irq_enabled&0xc0)==0)
                    return 0x40|audio.readReg();
                return audio.readReg();
                case 0x16: return gui.readJoyPadBit();
                case 0x17: return gui.readJoyPadBit2();
                default: return 0;
            }
        }
        // Page 3 reads notify the mapper, then read SRAM through cpu_map[3] below.
        case 3:
            mapper.MemoryReadSaveRAM(address);
            break;
        }
        return cpu_map[address>>13][address&0x1fff]&0xff;
    }

    /**
     * CPU write, dispatched like read_mem: RAM, PPU registers, sprite DMA, joypads and frame IRQ
     * control, audio, SRAM plus a mapper notice, and everything from 0x8000 up to the mapper.
     */
    private final void write_mem(int address, int value){
    int i;
    int adr;

    switch(address>>13){
    case 0:
    adr=address&0x7ff;
        RAM[adr]=(byte)value;
        return;
    case 1:
    switch(address&7){
        case 0:
        // Bit 4 sets the background table (0x10 << 8 = 0x1000), bit 3 the sprite table (0x08 << 9
        // = 0x1000), bit 2 the step, and bits 0-1 the name table bits 10-11 of loopy_t.
        PPU_R0=value;
        i=(value&0x10)<<8;
        if(bg_pattern_table_addr!=i)
            bg_pattern_table_addr=i;
        i=(value&0x08)<<9;
        if(spr_pattern_table_addr!=i)
            spr_pattern_table_addr=i;
        ppu_addr_inc=(value&0x04)!=0 ? 32 : 1;

        loopy_t=(loopy_t&0xF3FF)|((value&0x03)<<10);
        return;

        case 1:
        PPU_R1=value;
            return;

        case 3:
        spr_ram_rw_ptr=value;
            return;

        case 4:
        spr_ram[spr_ram_rw_ptr]=value;
        spr_ram_rw_ptr=(spr_ram_rw_ptr+1)&0xff;
            return;

        // The first write sets the tile column from bits 3-7 and fine X from bits 0-2. The second
        // sets the tile row into bits 5-9 and fine Y into bits 12-14. A first write of 0x7D gives
        // column 15 and fine X 5.
        case 5:

        toggle_2005_2006=!toggle_2005_2006;
        if(toggle_2005_2006){
            loopy_t= (loopy_t&0xFFE0)|( (value&0xf8)>>3);
            loopy_x= (value&0x07);
        }else{
            loopy_t= (loopy_t&0x8C1F)|( (value&0xf8)<<2)|( (value&0x07)<<12);
        }
            return;

        // The first write puts six bits into bits 8-13 and clears everything above. The second
        // sets the low byte and copies loopy_t to loopy_v. Writing 0x21 then 0x08 points loopy_v
        // at 0x2108.
        case 6:
        toggle_2005_2006=!toggle_2005_2006;
        if(toggle_2005_2006)
            loopy_t= (loopy_t&0x00FF)|( (value&0x3F)<<8 );
        else
            loopy_t=loopy_v=(loopy_t&0xFF00)|value ;
            return;

        case 7:
        // The address is taken before loopy_v steps by 1 or 32.
        adr=loopy_v&0x3fff;
        loopy_v+=ppu_addr_inc;
        loopy_v&=0xffff;

        // Palette values keep six bits. An address whose low four bits are 0 writes slots 0 and 16
        // together and refreshes the backdrop copies, so 0x3F10 also changes slot 0.
        if((adr & 0x3f00) == 0x3f00){
            value&=0x3f;
            if((adr & 0x0f) ==0 ){
                pal_ram[0]=value;
                cur_palette[0]=nes_palette[value]&0x00ffffff;
                for(i = 0; i < 280; i++) zeroPalette_array[i] = cur_palette[0];
                pal_ram[16]=value;
                cur_palette[16]=nes_palette[value];
            }
            else{
                i=adr&0x1f;
                pal_ram[i]=value;
                cur_palette[i]=nes_palette[value];
            }
        }else if((adr&0x3fff)<0x2000){
            if(!vram_write_protect){
                if(patdirty[adr>>10][64] == 0){
                    ppu_map[(adr&0x3fff)>>10][(adr&0x3ff)] = (byte)value;
                    patdirty[adr>>10][((adr & 0x3fff)>>4)&0x3f] = 0;
                }
            }
        }else if((adr&0x2fff)<0x3000){
            adr=adr&0x2fff;
            ppu_map[adr>>10][adr&0x3ff] = (byte)value;
        }
            return;

        default:
            return;
        }

    case 2:
		if (address >= 0x4018){
            mapper.MemoryWriteLow(address,value);
            return;
        }
            switch(address&0x1f){
            // Copies 256 bytes from page value << 8 through cpu_map; value 0x02 reads RAM from
            // offset 0x200. The CPU then owes 6168 units, which is 514 cycles.
            case 0x14:
            byte[] page= cpu_map[value>>5];
            adr=(value&0x1f)<<8;
            for(i = 0; i < 0x100; i++) spr_ram[i] = (page[adr+i])&0xff;

            cyc_pending -= 6168;
            return;

            // Writing 0 to bit 0 resets the joypad reading; 0x4017 also stores the frame IRQ
            // control.
            case 0x16: if((value&0x01)==0) gui.resetJoyPad(); return;
            case 0x17:
                if((value&0x01)==0) gui.resetJoyPad2();
                frame_irq_enabled=value;
                return;

            // Registers 0x4000-0x4013 and 0x4015 go to the APU.
            case 0: case 1: case 2: case 3:
            case 4: case 5: case 6: case 7:
            case 8: case 9: case 10: case 11:
            case 12: case 13: case 14: case 15:
            case 16: case 17: case 18: case 19:
            case 21:
                audio.writeReg(address,value);
                return;

                default:
                    return;
            }

    // SRAM is written here first and then the mapper is told.
    case 3:
        SRAM[address&0x1fff]=(byte)value;
        mapper.MemoryWriteSaveRAM(address,value);
        return;

    default:
        mapper.MemoryWrite(address,value);
        return;
    }
    }

    /**
     * Maps 8K program bank bank into cpu_map page, modulo the number of 8K banks: with 8 units of
     * 16K, bank 18 becomes 2. It also refreshes the two spare bytes at the end of the previous
     * page and of this page, so operands running past a page end read the right bytes. Does
     * nothing for images without program banks.
     */
    public final void set_cpu_bank(int page, int bank){
    if(num_16k_ROM_banks==0)return;

        bank = bank%(num_16k_ROM_banks<<1);
        cpu_map[page]= ROM[bank];
    // each bank keeps a copy of the next bank's first two bytes for operands crossing the boundary
    if(page>4){
        // A neighbor page that is null or too short throws, and that copy is skipped.
        try{
            cpu_map[page-1][0x2000]= cpu_map[page][0];
            cpu_map[page-1][0x2001]= cpu_map[page][1];
        }catch(Exception e){
        }
    }

    if(page<7){
            try{
                    cpu_map[page][0x2000] = cpu_map[page+1][0x0000];
                    cpu_map[page][0x2001] = cpu_map[page+1][0x0001];

            }catch(Exception e){
            }
        }
    }
    /**
     * Public setters and clearers of int_pending bits; the two mapper bits stay set until their
     * clear method runs.
     */
    public final void do_irq(){ int_pending|=IRQ_TRIGGER; }
    public final void do_pending_irq(){ int_pending|=IRQ_TRIGGER2; }
    public final void set_mapper_irq(){ int_pending|= IRQ_MAPPER; }
    public final void clear_mapper_irq(){ int_pending&= ~IRQ_MAPPER; }
    public final void set_mapper2_irq(){ int_pending|= IRQ_MAPPER2; }
    public final void clear_mapper2_irq(){ int_pending&= ~IRQ_MAPPER2; }


    /**
     * Interprets 6502 instructions until the budget cycles0, plus carried cyc_pending, is spent,
     * in units of 1/12 cycle. Registers and flags live in locals and are written back at the end.
     * PC is split into pc_bank and a 13-bit reg_PC so fetches index cpu_map directly. The leftover
     * budget, zero or below, is kept in cyc_pending for the next call.
     */
    private final void emulate_cpu_cycles(int cycles0){
        int pa,px,py;
        int ps,pbi;
        int pc,pv,pzn;
        pa=A;
        px=X;
        py=Y;
        ps=S;

        pbi=P_BI;
        pc=P_C;
        pv=P_V;
        pzn=P_ZN;
        byte[] ram=RAM;
        byte[][] cpu_map=this.cpu_map;
    // With cycles0 1364 and cyc_pending -30, this slice gets 1334.
    int cycles=cycles0+cyc_pending;
    cyc_pending=0;

    do{
        boolean nmi_req=false;
        boolean irq_req=false;
        int pc_bank=PC>>13;
        int reg_PC=PC&0x1fff;


        if(int_pending !=0){
            if((int_pending&IRQ_NMI)!=0){
                cyc_pending += cycles-1;
                cycles =  1;
                nmi_req = true;
                int_pending &= ~IRQ_NMI;
            }else{
                // IRQ_TRIGGER is dropped on every check, taken or not; IRQ_TRIGGER2 and
                // IRQ_FRAMEIRQ are cleared only when the IRQ is accepted.
                int_pending &= ~IRQ_TRIGGER;
                if((pbi&0x04)==0 && ((cpu_map[pc_bank][reg_PC]&0xff) != 0x40)){
                    cyc_pending += cycles-1;
                    cycles =  1;
                    irq_req = true;
                    int_pending &= ~IRQ_TRIGGER2;
                    int_pending &= ~IRQ_FRAMEIRQ;
                }
            }
        }

        while(cycles >0){
            // Code pages are 0x2002 bytes long, so the two bytes past the end hold the next page's
            // first two bytes.
            byte[] code=cpu_map[pc_bank];
            int adr,value,result;

            // Each case fetches its operands with reg_PC++ and subtracts its cost. Zero-page and
            // stack accesses go to ram directly; anything else goes through read_mem or write_mem.
            // Results go to pzn as unsigned 0-255 values, so a result is zero exactly when pzn is
            // 0 and negative when bit 7 is set.
            switch(code[reg_PC++]&0xff){
            // Pushes PC + 1, skipping the byte after the opcode, then the packed flags with bit
            // 0x10; then jumps through 0xfffe and sets I. Costs 84 units, 7 cycles.
            case 0x00:
                result=(pc_bank<<13)+reg_PC+1;
                ram[ps+256]=(byte)(result>>8);
                ps=ps-1&0xff;
                ram[ps+256]=(byte)result;
                ps=ps-1&0xff;
                value=pbi&0x3c|pc|pv>>1&0x40|pzn&0x80;
                if(pzn<=0) value|=2;
                value|=0x10;
                ram[ps+256]=(byte)value;
                ps=ps-1&0xff;
                adr=read_mem(0xfffe)|read_mem(0xffff)<<8;
                pc_bank=adr>>13;
                reg_PC=adr&0x1fff;
                pbi=value|4;
                cycles-=84;
                break;
            case 0x01:
                // The pointer address wraps within zero page, and both pointer bytes come from
                // ram.
                adr=(code[reg_PC++]&0xff)+px&0xff;
                pa=pzn=pa|read_mem(ram[adr]&0xff|(ram[adr+1]&0xff)<<8);
                cycles-=72;
                break;
            case 0x05:
                pa=pzn=pa|ram[code[reg_PC++]&0xff]&0xff;
                cycles-=36;
                break;
            // Shifts left: carry takes bit 7, and pzn keeps the low 8 bits.
            case 0x06:
                adr=code[reg_PC++]&0xff;
                value=ram[adr]&0xff;
                pzn=value<<1&0xff;
                pc=value>>7&1;
                ram[adr]=(byte)pzn;
                cycles-=60;
                break;
            // Packs the split flags into pbi, then pushes it with bit 0x10 set.
            case 0x08:
                pbi=pbi&0x3c|pc|pv>>1&0x40|pzn&0x80;
                if(pzn<=0) pbi|=2;
                ram[ps+256]=(byte)(pbi|0x10);
                ps=ps-1&0xff;
                cycles-=36;
                break;
            case 0x09:
                pa=pzn=pa|code[reg_PC++]&0xff;
                cycles-=24;
                break;
            case 0x0a:
                pzn=pa<<1&0xff;
                pc=pa>>7&1;
                pa=pzn;
                cycles-=24;
                break;
            case 0x0d:
                pa=pzn=pa|read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                cycles-=48;
                break;
            case 0x0e:
                adr=code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8;
                value=read_mem(adr);
                pzn=value<<1&0xff;
                pc=value>>7&1;
                write_mem(adr,pzn);
                cycles-=72;
                break;
            // Offsets are signed because code bytes are not masked. A taken branch costs 36, plus
            // 12 when the low byte of reg_PC plus the offset crosses bit 8 (low byte 0xF0 plus
            // 0x20 does). An untaken branch costs 24.
            case 0x10:
                value=code[reg_PC++];
                if((pzn&0x80)==0){
                    if(((reg_PC&0xff)+value&0x100)!=0) cycles-=12;
                    reg_PC+=value;
                    cycles-=36;
                }else cycles-=24;
                break;
            // The pointer plus Y wraps within 16 bits; a low byte smaller than Y after the add
            // means a page was crossed.
            case 0x11:
                adr=code[reg_PC++]&0xff;
                adr=(ram[adr]&0xff|(ram[adr+1]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                pa=pzn=pa|read_mem(adr);
                cycles-=60;
                break;
            case 0x15:
                pa=pzn=pa|ram[(code[reg_PC++]&0xff)+px&0xff]&0xff;
                cycles-=48;
                break;
            case 0x16:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                value=ram[adr]&0xff;
                pzn=value<<1&0xff;
                pc=value>>7&1;
                ram[adr]=(byte)pzn;
                cycles-=72;
                break;
            case 0x18:
                pc=0;
                cycles-=24;
                break;
            case 0x19:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                pa=pzn=pa|read_mem(adr);
                cycles-=48;
                break;
            case 0x1d:
                // Page crossing for indexed absolute: 0x12F0 + 0x20 = 0x1310, and 0x10 < 0x20 adds
                // 12.
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                pa=pzn=pa|read_mem(adr);
                cycles-=48;
                break;
            case 0x1e:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                value=read_mem(adr);
                pzn=value<<1&0xff;
                pc=value>>7&1;
                write_mem(adr,pzn);
                cycles-=84;
                break;
            // Pushes the address of the last operand byte (reg_PC - 1), high byte first; RTS adds
            // the one back.
            case 0x20:
                adr=code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8;
                value=(pc_bank<<13)+reg_PC-1;
                ram[ps+256]=(byte)(value>>8);
                ps=ps-1&0xff;
                ram[ps+256]=(byte)value;
                ps=ps-1&0xff;
                pc_bank=adr>>13;
                reg_PC=adr&0x1fff;
                cycles-=72;
                break;
            case 0x21:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                pa=pzn=pa&read_mem(ram[adr]&0xff|(ram[adr+1]&0xff)<<8);
                cycles-=72;
                break;
            // pzn keeps the operand so N is its bit 7, and pv gets bit 6 moved to bit 7 for V. A
            // zero AND forces pzn negative to signal Z while keeping bit 7.
            case 0x24:
                pzn=ram[code[reg_PC++]&0xff]&0xff;
                pv=pzn<<1;
                if((pa&pzn)==0) pzn|=0xfffffe00;
                cycles-=36;
                break;
            case 0x25:
                pa=pzn=pa&(ram[code[reg_PC++]&0xff]&0xff);
                cycles-=36;
                break;
            case 0x26:
                adr=code[reg_PC++]&0xff;
                value=ram[adr]&0xff;
                pzn=value<<1&0xff|pc;
                pc=value>>7&1;
                ram[adr]=(byte)pzn;
                cycles-=60;
                break;
            // Pulls the status and splits it with the same encoding as load_state.
            case 0x28:
                ps=ps+1&0xff;
                pbi=ram[ps+256]&0xff;
                pc=pbi&1;
                pv=pbi<<1;
                pzn=pbi&0x82^2|(pbi&2)<<30;
                cycles-=48;
                break;
            case 0x29:
                pa=pzn=pa&(code[reg_PC++]&0xff);
                cycles-=24;
                break;
            case 0x2a:
                pzn=pa<<1&0xff|pc;
                pc=pa>>7&1;
                pa=pzn;
                cycles-=24;
                break;
            case 0x2c:
                pzn=read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                pv=pzn<<1;
                if((pa&pzn)==0) pzn|=0xfffffe00;
                cycles-=48;
                break;
            case 0x2d:
                pa=pzn=pa&read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                cycles-=48;
                break;
            case 0x2e:
                adr=code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8;
                value=read_mem(adr);
                pzn=value<<1&0xff|pc;
                pc=value>>7&1;
                write_mem(adr,pzn);
                cycles-=72;
                break;
            case 0x30:
                value=code[reg_PC++];
                if((pzn&0x80)!=0){
                    if(((reg_PC&0xff)+value&0x100)!=0) cycles-=12;
                    reg_PC+=value;
                    cycles-=36;
                }else cycles-=24;
                break;
            case 0x31:
                adr=code[reg_PC++]&0xff;
                adr=(ram[adr]&0xff|(ram[adr+1]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                pa=pzn=pa&read_mem(adr);
                cycles-=60;
                break;
            case 0x35:
                pa=pzn=pa&(ram[(code[reg_PC++]&0xff)+px&0xff]&0xff);
                cycles-=48;
                break;
            case 0x36:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                value=ram[adr]&0xff;
                pzn=value<<1&0xff|pc;
                pc=value>>7&1;
                ram[adr]=(byte)pzn;
                cycles-=72;
                break;
            case 0x38:
                pc=1;
                cycles-=24;
                break;
            case 0x39:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                pa=pzn=pa&read_mem(adr);
                cycles-=48;
                break;
            case 0x3d:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                pa=pzn=pa&read_mem(adr);
                cycles-=48;
                break;
            case 0x3e:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                value=read_mem(adr);
                pzn=value<<1&0xff|pc;
                pc=value>>7&1;
                write_mem(adr,pzn);
                cycles-=84;
                break;
            // Pulls P, then the return low and high bytes. The high byte's top three bits give the
            // bank and its low five bits the high part of reg_PC: for return 0xC123, high byte
            // 0xC1 gives bank 6 and reg_PC 0x0123.
            case 0x40:
                ps=ps+1&0xff;
                pbi=ram[ps+256]&0xff;
                pc=pbi&1;
                pv=pbi<<1;
                pzn=pbi&0x82^2|(pbi&2)<<30;
                ps=ps+1&0xff;
                value=ram[ps+256]&0xff;
                ps=ps+1&0xff;
                adr=ram[ps+256]&0xff;
                reg_PC=value+((adr&0x1f)<<8);
                pc_bank=adr>>5;
                cycles-=72;
                break;
            case 0x41:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                pa=pzn=pa^read_mem(ram[adr]&0xff|(ram[adr+1]&0xff)<<8);
                cycles-=72;
                break;
            case 0x45:
                pa=pzn=pa^ram[code[reg_PC++]&0xff]&0xff;
                cycles-=36;
                break;
            case 0x46:
                adr=code[reg_PC++]&0xff;
                value=ram[adr]&0xff;
                pzn=value>>1;
                pc=value&1;
                ram[adr]=(byte)pzn;
                cycles-=60;
                break;
            case 0x48:
                ram[ps+256]=(byte)pa;
                ps=ps-1&0xff;
                cycles-=36;
                break;
            case 0x49:
                pa=pzn=pa^code[reg_PC++]&0xff;
                cycles-=24;
                break;
            case 0x4a:
                pzn=pa>>1;
                pc=pa&1;
                pa=pzn;
                cycles-=24;
                break;
            case 0x4c:
                adr=code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8;
                pc_bank=adr>>13;
                reg_PC=adr&0x1fff;
                cycles-=36;
                break;
            case 0x4d:
                pa=pzn=pa^read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                cycles-=48;
                break;
            case 0x4e:
                adr=code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8;
                value=read_mem(adr);
                pzn=value>>1;
                pc=value&1;
                write_mem(adr,pzn);
                cycles-=72;
                break;
            case 0x50:
                value=code[reg_PC++];
                if((pv&0x80)==0){
                    if(((reg_PC&0xff)+value&0x100)!=0) cycles-=12;
                    reg_PC+=value;
                    cycles-=36;
                }else cycles-=24;
                break;
            case 0x51:
                adr=code[reg_PC++]&0xff;
                adr=(ram[adr]&0xff|(ram[adr+1]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                pa=pzn=pa^read_mem(adr);
                cycles-=60;
                break;
            case 0x55:
                pa=pzn=pa^ram[(code[reg_PC++]&0xff)+px&0xff]&0xff;
                cycles-=48;
                break;
            case 0x56:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                value=ram[adr]&0xff;
                pzn=value>>1;
                pc=value&1;
                ram[adr]=(byte)pzn;
                cycles-=72;
                break;
            case 0x58:
                pbi&=~4;
                cycles-=24;
                break;
            case 0x59:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                pa=pzn=pa^read_mem(adr);
                cycles-=48;
                break;
            case 0x5d:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                pa=pzn=pa^read_mem(adr);
                cycles-=48;
                break;
            case 0x5e:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                value=read_mem(adr);
                pzn=value>>1;
                pc=value&1;
                write_mem(adr,pzn);
                cycles-=84;
                break;
            // The +1 steps past the JSR's last operand byte.
            case 0x60:
                ps=ps+1&0xff;
                value=ram[ps+256]&0xff;
                ps=ps+1&0xff;
                adr=ram[ps+256]&0xff;
                reg_PC=value+(((adr&0x1f)<<8)+1);
                pc_bank=adr>>5;
                cycles-=72;
                break;
            case 0x61:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                value=read_mem(ram[adr]&0xff|(ram[adr+1]&0xff)<<8);
                // result holds up to 9 bits; carry is bit 8. V is set in bit 7 when both operands
                // share a sign that the result lacks: 0x50 + 0x50 = 0xA0, and (0xA0 ^ 0x50) &
                // (0xA0 ^ 0x50) = 0xF0 has bit 7 set.
                result=pa+value+pc;
                pc=result>>8&1;
                pv=(result^pa)&(result^value);
                pa=pzn=result&0xff;
                cycles-=72;
                break;
            case 0x65:
                value=ram[code[reg_PC++]&0xff]&0xff;
                result=pa+value+pc;
                pc=result>>8&1;
                pv=(result^pa)&(result^value);
                pa=pzn=result&0xff;
                cycles-=36;
                break;
            case 0x66:
                adr=code[reg_PC++]&0xff;
                value=ram[adr]&0xff;
                pzn=value>>1|pc<<7;
                pc=value&1;
                ram[adr]=(byte)pzn;
                cycles-=60;
                break;
            case 0x68:
                ps=ps+1&0xff;
                pzn=ram[ps+256]&0xff;
                pa=pzn;
                cycles-=48;
                break;
            case 0x69:
                value=code[reg_PC++]&0xff;
                result=pa+value+pc;
                pc=result>>8&1;
                pv=(result^pa)&(result^value);
                pa=pzn=result&0xff;
                cycles-=24;
                break;
            case 0x6a:
                pzn=pa>>1|pc<<7;
                pc=pa&1;
                pa=pzn;
                cycles-=24;
                break;
            case 0x6c:
                adr=code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8;
                // the pointer's high byte is fetched from the same page
                if((adr&0xff)!=0xff)
                    value=read_mem(adr)|read_mem(adr+1)<<8;
                else
                    value=read_mem(adr)|read_mem(adr&0xff00)<<8;
                pc_bank=value>>13;
                reg_PC=value&0x1fff;
                cycles-=60;
                break;
            case 0x6d:
                value=read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                result=pa+value+pc;
                pc=result>>8&1;
                pv=(result^pa)&(result^value);
                pa=pzn=result&0xff;
                cycles-=48;
                break;
            case 0x6e:
                adr=code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8;
                value=read_mem(adr);
                pzn=value>>1|pc<<7;
                pc=value&1;
                write_mem(adr,pzn);
                cycles-=72;
                break;
            case 0x70:
                value=code[reg_PC++];
                if((pv&0x80)!=0){
                    if(((reg_PC&0xff)+value&0x100)!=0) cycles-=12;
                    reg_PC+=value;
                    cycles-=36;
                }else cycles-=24;
                break;
            case 0x71:
                adr=code[reg_PC++]&0xff;
                adr=(ram[adr]&0xff|(ram[adr+1]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                value=read_mem(adr);
                result=pa+value+pc;
                pc=result>>8&1;
                pv=(result^pa)&(result^value);
                pa=pzn=result&0xff;
                cycles-=60;
                break;
            case 0x75:
                value=ram[(code[reg_PC++]&0xff)+px&0xff]&0xff;
                result=pa+value+pc;
                pc=result>>8&1;
                pv=(result^pa)&(result^value);
                pa=pzn=result&0xff;
                cycles-=48;
                break;
            case 0x76:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                value=ram[adr]&0xff;
                pzn=value>>1|pc<<7;
                pc=value&1;
                ram[adr]=(byte)pzn;
                cycles-=72;
                break;
            case 0x78:
                pbi|=4;
                cycles-=24;
                break;
            case 0x79:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                value=read_mem(adr);
                result=pa+value+pc;
                pc=result>>8&1;
                pv=(result^pa)&(result^value);
                pa=pzn=result&0xff;
                cycles-=48;
                break;
            case 0x7d:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                value=read_mem(adr);
                result=pa+value+pc;
                pc=result>>8&1;
                pv=(result^pa)&(result^value);
                pa=pzn=result&0xff;
                cycles-=48;
                break;
            case 0x7e:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                value=read_mem(adr);
                pzn=value>>1|pc<<7;
                pc=value&1;
                write_mem(adr,pzn);
                cycles-=84;
                break;
            case 0x81:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                write_mem(ram[adr]&0xff|(ram[adr+1]&0xff)<<8,pa);
                cycles-=72;
                break;
            case 0x84:
                ram[code[reg_PC++]&0xff]=(byte)py;
                cycles-=36;
                break;
            case 0x85:
                ram[code[reg_PC++]&0xff]=(byte)pa;
                cycles-=36;
                break;
            case 0x86:
                ram[code[reg_PC++]&0xff]=(byte)px;
                cycles-=36;
                break;
            case 0x88:
                py=pzn=py-1&0xff;
                cycles-=24;
                break;
            case 0x89:
                cycles-=24;
                break;
            case 0x8a:
                pzn=px;
                pa=px;
                cycles-=24;
                break;
            case 0x8c:
                write_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8,py);
                cycles-=48;
                break;
            case 0x8d:
                write_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8,pa);
                cycles-=48;
                break;
            case 0x8e:
                write_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8,px);
                cycles-=48;
                break;
            case 0x90:
                value=code[reg_PC++];
                if(pc==0){
                    if(((reg_PC&0xff)+value&0x100)!=0) cycles-=12;
                    reg_PC+=value;
                    cycles-=36;
                }else cycles-=24;
                break;
            case 0x91:
                adr=code[reg_PC++]&0xff;
                adr=(ram[adr]&0xff|(ram[adr+1]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                write_mem(adr,pa);
                cycles-=72;
                break;
            case 0x94:
                ram[(code[reg_PC++]&0xff)+px&0xff]=(byte)py;
                cycles-=48;
                break;
            case 0x95:
                ram[(code[reg_PC++]&0xff)+px&0xff]=(byte)pa;
                cycles-=48;
                break;
            case 0x96:
                ram[(code[reg_PC++]&0xff)+py&0xff]=(byte)px;
                cycles-=48;
                break;
            case 0x98:
                pzn=py;
                pa=py;
                cycles-=24;
                break;
            case 0x99:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                write_mem(adr,pa);
                cycles-=60;
                break;
            // Sets S without touching any flag.
            case 0x9a:
                ps=px;
                cycles-=24;
                break;
            case 0x9d:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                write_mem(adr,pa);
                cycles-=60;
                break;
            case 0xa0:
                py=pzn=code[reg_PC++]&0xff;
                cycles-=24;
                break;
            case 0xa1:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                pa=pzn=read_mem(ram[adr]&0xff|(ram[adr+1]&0xff)<<8);
                cycles-=72;
                break;
            case 0xa2:
                px=pzn=code[reg_PC++]&0xff;
                cycles-=24;
                break;
            case 0xa4:
                py=pzn=ram[code[reg_PC++]&0xff]&0xff;
                cycles-=36;
                break;
            case 0xa5:
                pa=pzn=ram[code[reg_PC++]&0xff]&0xff;
                cycles-=36;
                break;
            case 0xa6:
                px=pzn=ram[code[reg_PC++]&0xff]&0xff;
                cycles-=36;
                break;
            case 0xa8:
                pzn=pa;
                py=pa;
                cycles-=24;
                break;
            case 0xa9:
                pa=pzn=code[reg_PC++]&0xff;
                cycles-=24;
                break;
            case 0xaa:
                pzn=pa;
                px=pa;
                cycles-=24;
                break;
            case 0xac:
                py=pzn=read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                cycles-=48;
                break;
            case 0xad:
                pa=pzn=read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                cycles-=48;
                break;
            case 0xae:
                px=pzn=read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                cycles-=48;
                break;
            case 0xb0:
                value=code[reg_PC++];
                if(pc!=0){
                    if(((reg_PC&0xff)+value&0x100)!=0) cycles-=12;
                    reg_PC+=value;
                    cycles-=36;
                }else cycles-=24;
                break;
            case 0xb1:
                adr=code[reg_PC++]&0xff;
                adr=(ram[adr]&0xff|(ram[adr+1]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                pa=pzn=read_mem(adr);
                cycles-=60;
                break;
            case 0xb4:
                py=pzn=ram[(code[reg_PC++]&0xff)+px&0xff]&0xff;
                cycles-=48;
                break;
            case 0xb5:
                pa=pzn=ram[(code[reg_PC++]&0xff)+px&0xff]&0xff;
                cycles-=48;
                break;
            case 0xb6:
                px=pzn=ram[(code[reg_PC++]&0xff)+py&0xff]&0xff;
                cycles-=48;
                break;
            case 0xb8:
                pv=0;
                cycles-=24;
                break;
            case 0xb9:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                pa=pzn=read_mem(adr);
                cycles-=48;
                break;
            case 0xba:
                pzn=ps;
                px=ps;
                cycles-=24;
                break;
            case 0xbc:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                py=pzn=read_mem(adr);
                cycles-=48;
                break;
            case 0xbd:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                pa=pzn=read_mem(adr);
                cycles-=48;
                break;
            case 0xbe:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                px=pzn=read_mem(adr);
                cycles-=48;
                break;
            case 0xc0:
                result=py-(code[reg_PC++]&0xff);
                // ~result >> 8 & 1 gives carry 1 when the register is not smaller: 5 - 3 = 2, and
                // ~2 has bit 8 set; 3 - 5 = -2, and ~(-2) = 1 has it clear.
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=24;
                break;
            case 0xc1:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                result=pa-read_mem(ram[adr]&0xff|(ram[adr+1]&0xff)<<8);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=72;
                break;
            case 0xc4:
                result=py-(ram[code[reg_PC++]&0xff]&0xff);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=36;
                break;
            case 0xc5:
                result=pa-(ram[code[reg_PC++]&0xff]&0xff);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=36;
                break;
            case 0xc6:
                adr=code[reg_PC++]&0xff;
                pzn=(ram[adr]&0xff)-1&0xff;
                ram[adr]=(byte)pzn;
                cycles-=60;
                break;
            case 0xc8:
                py=pzn=py+1&0xff;
                cycles-=24;
                break;
            case 0xc9:
                result=pa-(code[reg_PC++]&0xff);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=24;
                break;
            case 0xca:
                px=pzn=px-1&0xff;
                cycles-=24;
                break;
            case 0xcc:
                result=py-read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=48;
                break;
            case 0xcd:
                result=pa-read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=48;
                break;
            case 0xce:
                adr=code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8;
                pzn=read_mem(adr)-1&0xff;
                write_mem(adr,pzn);
                cycles-=72;
                break;
            case 0xd0:
                value=code[reg_PC++];
                // pzn above 0 means Z is clear under the P_ZN rule.
                if(pzn>0){
                    if(((reg_PC&0xff)+value&0x100)!=0) cycles-=12;
                    reg_PC+=value;
                    cycles-=36;
                }else cycles-=24;
                break;
            case 0xd1:
                adr=code[reg_PC++]&0xff;
                adr=(ram[adr]&0xff|(ram[adr+1]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                result=pa-read_mem(adr);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=60;
                break;
            case 0xd5:
                result=pa-(ram[(code[reg_PC++]&0xff)+px&0xff]&0xff);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=48;
                break;
            case 0xd6:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                pzn=(ram[adr]&0xff)-1&0xff;
                ram[adr]=(byte)pzn;
                cycles-=72;
                break;
            case 0xd8:
                pbi&=~8;
                cycles-=24;
                break;
            case 0xd9:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                result=pa-read_mem(adr);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=48;
                break;
            case 0xdd:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                result=pa-read_mem(adr);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=48;
                break;
            case 0xde:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                pzn=read_mem(adr)-1&0xff;
                write_mem(adr,pzn);
                cycles-=84;
                break;
            case 0xe0:
                result=px-(code[reg_PC++]&0xff);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=24;
                break;
            case 0xe1:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                value=read_mem(ram[adr]&0xff|(ram[adr+1]&0xff)<<8);
                // Subtracts with a borrow of 1 - carry; V is bit 7 of (result ^ A) & (A ^ value).
                // 0x50 - 0xB0 with carry 1 gives 0xA0, and 0xF0 & 0xE0 has bit 7 set, so V; carry
                // ends 0.
                result=pa-value-1+pc;
                pc=~result>>8&1;
                pv=(result^pa)&(pa^value);
                pa=pzn=result&0xff;
                cycles-=72;
                break;
            case 0xe4:
                result=px-(ram[code[reg_PC++]&0xff]&0xff);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=36;
                break;
            case 0xe5:
                value=ram[code[reg_PC++]&0xff]&0xff;
                result=pa-value-1+pc;
                pc=~result>>8&1;
                pv=(result^pa)&(pa^value);
                pa=pzn=result&0xff;
                cycles-=36;
                break;
            case 0xe6:
                adr=code[reg_PC++]&0xff;
                pzn=(ram[adr]&0xff)+1&0xff;
                ram[adr]=(byte)pzn;
                cycles-=60;
                break;
            case 0xe8:
                px=pzn=px+1&0xff;
                cycles-=24;
                break;
            case 0xe9:
                value=code[reg_PC++]&0xff;
                result=pa-value-1+pc;
                pc=~result>>8&1;
                pv=(result^pa)&(pa^value);
                pa=pzn=result&0xff;
                cycles-=24;
                break;
            case 0xea:
                cycles-=24;
                break;
            case 0xec:
                result=px-read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                pc=~result>>8&1;
                pzn=result&0xff;
                cycles-=48;
                break;
            case 0xed:
                value=read_mem(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8);
                result=pa-value-1+pc;
                pc=~result>>8&1;
                pv=(result^pa)&(pa^value);
                pa=pzn=result&0xff;
                cycles-=48;
                break;
            case 0xee:
                adr=code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8;
                pzn=read_mem(adr)+1&0xff;
                write_mem(adr,pzn);
                cycles-=72;
                break;
            case 0xf0:
                value=code[reg_PC++];
                if(pzn<=0){
                    if(((reg_PC&0xff)+value&0x100)!=0) cycles-=12;
                    reg_PC+=value;
                    cycles-=36;
                }else cycles-=24;
                break;
            case 0xf1:
                adr=code[reg_PC++]&0xff;
                adr=(ram[adr]&0xff|(ram[adr+1]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                value=read_mem(adr);
                result=pa-value-1+pc;
                pc=~result>>8&1;
                pv=(result^pa)&(pa^value);
                pa=pzn=result&0xff;
                cycles-=60;
                break;
            case 0xf5:
                value=ram[(code[reg_PC++]&0xff)+px&0xff]&0xff;
                result=pa-value-1+pc;
                pc=~result>>8&1;
                pv=(result^pa)&(pa^value);
                pa=pzn=result&0xff;
                cycles-=48;
                break;
            case 0xf6:
                adr=(code[reg_PC++]&0xff)+px&0xff;
                pzn=(ram[adr]&0xff)+1&0xff;
                ram[adr]=(byte)pzn;
                cycles-=72;
                break;
            case 0xf8:
                pbi|=8;
                cycles-=24;
                break;
            case 0xf9:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+py&0xffff;
                if((adr&0xff)<py) cycles-=12;
                value=read_mem(adr);
                result=pa-value-1+pc;
                pc=~result>>8&1;
                pv=(result^pa)&(pa^value);
                pa=pzn=result&0xff;
                cycles-=48;
                break;
            case 0xfd:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                value=read_mem(adr);
                result=pa-value-1+pc;
                pc=~result>>8&1;
                pv=(result^pa)&(pa^value);
                pa=pzn=result&0xff;
                cycles-=48;
                break;
            case 0xfe:
                adr=(code[reg_PC++]&0xff|(code[reg_PC++]&0xff)<<8)+px&0xffff;
                if((adr&0xff)<px) cycles-=12;
                pzn=read_mem(adr)+1&0xff;
                write_mem(adr,pzn);
                cycles-=84;
                break;
            // Opcodes without a case are skipped as one byte at no cost.
            default:
                break;
            }

            // the program counter left the current 8K bank
            if((reg_PC & ~0x1fff)!=0){
                // Rebuilds the full address so a reg_PC past 0x1fff, or below 0 after a backward
                // branch, moves to the right bank: bank 4 with reg_PC -2 becomes bank 3 at 0x1ffe.
                adr=(pc_bank<<13)+reg_PC;
                pc_bank=adr>>13;
                reg_PC=adr&0x1fff;
            }
        }

        // Pushes the address of the next instruction and the packed flags with bit 0x10 cleared,
        // loads the 0xfffa vector and sets I; costs 84 units.
        if(nmi_req){
            int p=pbi&~0x10;
            int ret=(pc_bank<<13)+reg_PC;
            ram[ps+256]=(byte)(ret>>8);
            ps=ps-1&0xff;
            ram[ps+256]=(byte)ret;
            ps=ps-1&0xff;
            p=p&0x3c|pc|pv>>1&0x40|pzn&0x80;
            if(pzn<=0) p|=2;
            ram[ps+256]=(byte)p;
            ps=ps-1&0xff;
            int vector=read_mem(0xfffa)|read_mem(0xfffb)<<8;
            pc_bank=vector>>13;
            reg_PC=vector&0x1fff;
            pbi=p|4;
            cycles-=84;
        }

        // Same sequence for an IRQ, through the 0xfffe vector.
        if(irq_req){
            int p=pbi&~0x10;
            int ret=(pc_bank<<13)+reg_PC;
            ram[ps+256]=(byte)(ret>>8);
            ps=ps-1&0xff;
            ram[ps+256]=(byte)ret;
            ps=ps-1&0xff;
            p=p&0x3c|pc|pv>>1&0x40|pzn&0x80;
            if(pzn<=0) p|=2;
            ram[ps+256]=(byte)p;
            ps=ps-1&0xff;
            int vector=read_mem(0xfffe)|read_mem(0xffff)<<8;
            pc_bank=vector>>13;
            reg_PC=vector&0x1fff;
            pbi=p|4;
            cycles-=84;
        }

        // Adds back the budget parked at the interrupt check, and the outer loop resumes if any
        // remains.
        cycles += cyc_pending;
        cyc_pending = 0;
        PC=(pc_bank<<13)+reg_PC;
    }while(cycles >0);

    A=pa;
    X=px;
    Y=py;
    S=ps;
    P_BI=pbi;
    P_C=pc;
    P_V=pv;
    P_ZN=pzn;
    // Clock receives the requested budget, not the amount spent. The next line runs either way and
    // carries the overshoot, zero or below, into the next call.
    if(exclk_mapper)
        mapper.Clock(cycles0);
        cyc_pending += cycles;
    }

    /**
     * Maps 1K page bank into PPU page. With VROM, the bank wraps modulo the page count and pattern
     * pages use the decoded VROM cache and the clean row. Without VROM, pattern pages use VRAM
     * bank & 7 with its own row, and name table pages use VRAM 8 + (bank & 3).
     */
    public final void set_ppu_bank(int page, int bank){
    if(num_8k_VROM_banks != 0){
        bank %= (num_8k_VROM_banks<<3);
        ppu_map[page] = VROM[bank];
        if(page < 8){
            patpix[page] = VROM_CACHE[bank];
            patdirty[page] = CACHE_HIT[8];
        }
    } else {
        if(page < 8){
        bank &= 7;
        ppu_map[page] = VRAM[bank];
        patpix[page] = VRAM_CACHE[bank];
        patdirty[page] = CACHE_HIT[bank];
        } else {
        ppu_map[page] = VRAM[(bank & 3)+ 8];
        }
    }
    }


    /**
     * Like the no-VROM branch of set_ppu_bank, but always picks VRAM, even when VROM exists.
     */
    public final void set_vram_bank(int page, int bank){
        if(page < 8){
        bank = (bank & 7);
        ppu_map[page] = VRAM[bank];
        patpix[page] = VRAM_CACHE[bank];
        patdirty[page] = CACHE_HIT[bank];
        } else {
        ppu_map[page] = VRAM[(bank & 3) + 8];
        }
    }

    /**
     * DUMMY_VROM and its cache are only built when mapper_no is 185 at load; otherwise they are
     * null.
     */
    public final void set_dummy_ppu_bank(int page){
    ppu_map[page] = DUMMY_VROM;
    if(page < 8){
        patpix[page] = DUMMY_VROM_CACHE;
        patdirty[page] = CACHE_HIT[8];
    }
    }

    /**
     * Vertical mirroring places tables side by side (pages 0,1,0,1), horizontal stacks them
     * (0,0,1,1). Other values leave the name table pages unchanged.
     */
    public final void set_mirroring(int mirroring){
    switch(mirroring){
        case MIRROR_VERT:
        set_mirroring(0,1,0,1);
        break;

        case MIRROR_HORIZ:
        set_mirroring(0,0,1,1);
        break;

        case MIRROR_FOUR_SCREEN:
        set_mirroring(0,1,2,3);
        break;
    }
    }

    /**
     * Each argument picks one of the four name table VRAM pages by its low two bits.
     */
    public final void set_mirroring(int page0, int page1,int page2, int page3){
        ppu_map[8] = VRAM[(page0&3) + 8];
    ppu_map[9] = VRAM[(page1&3) + 8];
    ppu_map[10] = VRAM[(page2&3) + 8];
    ppu_map[11] = VRAM[(page3&3) + 8];
    }


    /**
     * Resets the APU alone, without the rest of reset.
     */
    public final void init_apu(){
    audio.init();
    }

}
