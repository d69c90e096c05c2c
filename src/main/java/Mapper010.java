import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MMC4 (FxROM): one 16k PRG bank at $8000 and the last 16k fixed, PRG RAM at $6000, and two 4k CHR
 * halves whose bank is picked by a latch that the PPU sets when it fetches tile $FD or $FE.
 */
public final class Mapper010 extends Mapper {

    // $B000, $C000 ($0000 half with latch $FD, $FE), $D000, $E000 ($1000 half with latch $FD, $FE)
    private int[] regs = new int[4];
    private int latch0, latch1;

    public Mapper010(NESCore parent) {
        super(parent);
        parent.latch_mapper = true;
    }

    public final void Reset() {
        // $C000-$FFFF keep the last 16k.
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        for (int i = 0; i < 4; i++) regs[i] = 0;
        latch0 = latch1 = 0xfe;
        set_chr();
    }

    public final void StateLoad(DataInputStream dis) throws IOException {
        for (int i = 0; i < 4; i++) regs[i] = dis.readInt();
        latch0 = dis.readInt();
        latch1 = dis.readInt();
    }

    public final void StateSave(DataOutputStream dos) throws IOException {
        for (int i = 0; i < 4; i++) dos.writeInt(regs[i]);
        dos.writeInt(latch0);
        dos.writeInt(latch1);
    }

    public final void MemoryWrite(int addr, int data) {
        // Each register fills a 4k range, from $A000 to $FFFF.
        switch (addr & 0xf000) {
            case 0xa000:
                // The 16k bank is mapped as two 8k banks: 5 gives 10 and 11.
                set_CPU_bank4((data & 0x0f) << 1);
                set_CPU_bank5(((data & 0x0f) << 1) + 1);
                break;
            case 0xb000:
            case 0xc000:
            case 0xd000:
            case 0xe000:
                // $B000 to $E000 become regs 0-3. Five bits give up to 32 4k banks.
                regs[((addr & 0xf000) - 0xb000) >> 12] = data & 0x1f;
                set_chr();
                break;
            case 0xf000:
                if ((data & 1) != 0) set_mirroring(NESCore.MIRROR_HORIZ);
                else set_mirroring(NESCore.MIRROR_VERT);
                break;
        }
    }

    /**
     * addr is the pattern address of the fetched row. The switch takes effect after this fetch, so
     * the $FD/$FE tile itself is drawn from the old bank. Unlike the MMC2, both latches react to
     * every row of the tile.
     */
    public final void PPU_Latch_FDFE(int addr) {
        int tile = (addr >> 4) & 0xff;
        // The tile number is address bits 4-11 and bit 12 picks the half: $0FE8 sets latch0 to
        // $FE.
        if ((addr & 0x1000) != 0) latch1 = tile;
        else latch0 = tile;
        set_chr();
    }

    private final void set_chr() {
        // A 4k bank becomes four 1k banks: register value 3 maps 12-15. Any latch other than $FD
        // uses the $FE register.
        int b0 = (latch0 == 0xfd ? regs[0] : regs[1]) << 2;
        int b1 = (latch1 == 0xfd ? regs[2] : regs[3]) << 2;
        set_PPU_banks(b0, b0 + 1, b0 + 2, b0 + 3, b1, b1 + 1, b1 + 2, b1 + 3);
    }
}
