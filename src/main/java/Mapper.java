import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Memory mapper for cartridge emulation */
public class Mapper {
    final NESCore nes;
    final int num_8k_ROM_banks;
    // Number of 1k VROM banks.
    final int num_1k_VROM_banks;
    // Mapper ID No.
    final int mapper_no;
    /**
     * Per-ROM patch selector, where 0 means none; subclasses set it in Reset.
     */
    int patch;
    public Mapper(NESCore nes){
        this.nes=nes;
        // Converts the 16k count into 8k pages, e.g. 8 16k banks give 16 8k pages.
        this.num_8k_ROM_banks=this.nes.num_16k_ROM_banks<<1;
        // Each 8k VROM bank holds eight 1k pages, e.g. 2 banks give 16 pages.
        this.num_1k_VROM_banks=this.nes.num_8k_VROM_banks<<3;
        this.mapper_no=this.nes.mapper_no;
    }
    /** Maps an 8k ROM page into a CPU bank slot. */
    final void set_CPU_bank(int bank_num, int page) {
        // The slot index is the CPU address divided by 8k, so slots 4-7 cover $8000-$FFFF and slot
        // 3 covers $6000.
        this.nes.set_cpu_bank(bank_num, page);
    }
    /** Maps an 8k ROM page at CPU $8000 */
    final void set_CPU_bank4(final int page){ set_CPU_bank(4+0,page); }
    /** Maps an 8k ROM page at CPU $A000 */
    final void set_CPU_bank5(final int page){ set_CPU_bank(4+1,page); }
    /** Maps an 8k ROM page at CPU $C000 */
    final void set_CPU_bank6(final int page){ set_CPU_bank(4+2,page); }
    /** Maps an 8k ROM page at CPU $E000 */
    final void set_CPU_bank7(final int page){ set_CPU_bank(4+3,page); }
    /**
     * Maps a 1k VROM page into a PPU bank slot.
     * @param bank_num 1k PPU bank 0~7
     * @param page 1k VROM page
     */
    final void set_PPU_bank(int bank_num, int page) {
        nes.set_ppu_bank(bank_num, page);
    }
    /**
     * Maps a dummy page into a PPU bank slot.
     * @param bank_num 1k PPU bank 0~7
     */
    final void set_PPU_dummy_bank(int bank_num) {
        nes.set_dummy_ppu_bank(bank_num);
    }
    final void set_PPU_bank0(final int page){ set_PPU_bank(0,page); }
    final void set_PPU_bank1(final int page){ set_PPU_bank(1,page); }
    final void set_PPU_bank2(final int page){ set_PPU_bank(2,page); }
    final void set_PPU_bank3(final int page){ set_PPU_bank(3,page); }
    final void set_PPU_bank4(final int page){ set_PPU_bank(4,page); }
    final void set_PPU_bank5(final int page){ set_PPU_bank(5,page); }
    final void set_PPU_bank6(final int page){ set_PPU_bank(6,page); }
    final void set_PPU_bank7(final int page){ set_PPU_bank(7,page); }
    /** Maps a 1k VRAM page into a PPU bank slot. */
    final void set_VRAM_bank(final int bank_num, final int page){ nes.set_vram_bank(bank_num,page); }
    /** Maps four 8k ROM pages at CPU $8000-$FFFF. */
    final void set_CPU_banks(final int page4,final int page5,final int page6,final int page7){ set_CPU_bank4(page4); set_CPU_bank5(page5); set_CPU_bank6(page6); set_CPU_bank7(page7); }
    /** Maps eight 1k VROM pages into PPU banks 0-7. */
    final void set_PPU_banks(final int page0,final int page1,final int page2,final int page3, final int page4,final int page5,final int page6,final int page7){
        set_PPU_bank0(page0); set_PPU_bank1(page1); set_PPU_bank2(page2); set_PPU_bank3(page3);
        set_PPU_bank4(page4); set_PPU_bank5(page5); set_PPU_bank6(page6); set_PPU_bank7(page7); }
    /** Sets the mapping of each of the four nametables. */
    final void set_mirroring(final int type1, final int type2, final int type3, final int type4){ nes.set_mirroring(type1,type2,type3,type4); }
    /** Sets a predefined mirroring type. */
    final void set_mirroring(final int type){ nes.set_mirroring(type); }
    /**
     * By default this does nothing; subclasses restore their power-on register state here.
     */
    @SuppressWarnings("static-method")
    public void Reset(){}
    @SuppressWarnings("static-method")
    public int MemoryReadLow(final int addr){
        // By default this returns the high byte of the address, e.g. a read of $5123 gives $51.
        return (addr>>8);
    }
    /** Called on CPU reads from $6000-$7FFF. */
    @SuppressWarnings("static-method")
    public void MemoryReadSaveRAM(int addr){ return; }

    /** Called on CPU writes to $4100-$5FFF. */
    @SuppressWarnings("static-method")
    public void MemoryWriteLow(int addr, int data){ return; }
    /** Called on CPU writes to $6000-$7FFF. */
    @SuppressWarnings("static-method")
    public void MemoryWriteSaveRAM(int addr, int data){ return; }
    /** Called on CPU writes to $8000-$FFFF. */
    @SuppressWarnings("static-method")
    public void MemoryWrite(int addr, int data){ return; }
    /**Called once per scanline.
     * @param scanline current scanline
     */
    @SuppressWarnings("static-method")
    public void HSync(int scanline){ return; }
    /**Called once per frame at vertical blank. */
    @SuppressWarnings("static-method")
    public void VSync(){ return; }
    /**Called with the number of elapsed CPU cycles. */
    @SuppressWarnings("static-method")
    public void Clock(int cycles){ return; }
    /**Called on PPU accesses to the $FD/$FE latch tiles. */
    @SuppressWarnings("static-method")
    public void PPU_Latch_FDFE(int addr){ return; }
    /**
     * Both arguments are ignored and 0 is returned.
     */
    @SuppressWarnings("static-method")
    public int  PPU_Latch_RenderScreen(int mode, int ntbladdr){ return 0; }
    /**
     * The disk accessors below return 0 and ignore writes unless a subclass overrides them.
     */
    @SuppressWarnings("static-method")
    public byte GetDiskSideNum(){ return 0; }
    @SuppressWarnings("static-method")
    public byte GetDiskSide()    { return 0; }
    @SuppressWarnings("static-method")
    public void SetDiskSide(byte i)    { return; }
    @SuppressWarnings("static-method")
    public byte GetDiskData(int i)    { return 0; }
    @SuppressWarnings("static-method")
    public void SetDiskData(int i, byte data)    { return; }
    @SuppressWarnings("static-method")
    public byte DiskAccessed()    { return 0; }
    // Restores the mapper state from a save state.
    @SuppressWarnings("static-method")
    public void StateLoad(DataInputStream dis) throws IOException{ return; }
    // Writes the mapper state to a save state.
    @SuppressWarnings("static-method")
    public void StateSave(DataOutputStream dos) throws IOException{ return; }
    /**Called before a save state is written. */
    @SuppressWarnings("static-method")
    public void PreStateSave(){ return; }
    /**Creates the mapper for the given mapper number, or null if unsupported. */
    public static Mapper createMapper(int mapperId, NESCore nes){
        // Unlisted IDs return null, so callers must check the result before use.
        switch(mapperId){
        // Mapper 0 shares the generic implementation with the IDs listed below.
        case 0:
            return new MapperOther(nes);
        case 1:
            return new Mapper001(nes);
        case 2:
        case 3:
        case 7:
        case 34:
        case 40:
        case 70:
        case 72:
        case 77:
        case 78:
        case 80:
        case 86:
        case 87:
        case 89:
        case 92:
        case 93:
        case 94:
        case 96:
        case 101:
        case 102:
        case 122:
        case 180:
        case 184:
        case 185:
        case 188:
            return new MapperOther(nes);
        case 4:
            return new Mapper004(nes);
        case 5:
            return new Mapper005(nes);
        case 9:
            return new Mapper009(nes);
        case 10:
            return new Mapper010(nes);
        case 16:
            return new Mapper016(nes);
        case 17:
            return new Mapper017(nes);
        case 18:
            return new Mapper018(nes);
        case 19:
            return new Mapper019(nes);
        case 20: 
            return new Mapper020(nes);
        case 21:
            return new Mapper021(nes);
        case 22:
            return new Mapper022(nes);
        case 23:
            return new Mapper023(nes);
        case 24:
            return new Mapper024(nes);
        case 25:
            return new Mapper025(nes);
        case 26:
            return new Mapper026(nes);
        case 32:
            return new Mapper032(nes);
        case 33:
            return new Mapper033(nes);
        case 64:
            return new Mapper064(nes);
        case 65:
            return new Mapper065(nes);
        case 66:
            return new Mapper066(nes);
        case 67:
            return new Mapper067(nes);
        case 68:
            return new Mapper068(nes);
        case 69:
            return new Mapper069(nes);
        case 73:
            return new Mapper073(nes);
        case 75:
            return new Mapper075(nes);
        case 76:
            return new Mapper076(nes);
        case 82:
            return new Mapper082(nes);
        case 85:
            return new Mapper085(nes);
        case 88:
            return new Mapper088(nes);
        case 90:
            return new Mapper090(nes);
        case 95:
            return new Mapper095(nes);
        case 97:
            return new Mapper097(nes);
        case 118:
            return new Mapper118(nes);
        // Mapper 140 reuses the mapper 66 implementation.
        case 140:
            return new Mapper066(nes);
        default:
            return null;
        }
    }
}
