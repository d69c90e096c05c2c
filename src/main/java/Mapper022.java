import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Konami VRC2a: A1 and A0 select registers 0-3 in each 4K range ($x000, $x002, $x001, $x003),
 * and the CHR bank numbers lose their low bit.
 */
public final class Mapper022 extends Mapper {

    // The eight CHR bank numbers as written, before the shift.
    private int[] regs;

    public Mapper022(NESCore parent) {
        super(parent);
        regs = new int[8];
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }
        // Written values that give the identity mapping above.
        for (int i = 0; i < 8; i++) {
            regs[i] = i << 1;
        }
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        for (int j = 0; j < 8; j++)
            regs[j] = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        for (int j = 0; j < 8; j++)
            o.writeInt(regs[j]);
    }

    public final void MemoryWrite(int addr, int data) {
        // For $B003, A1 gives bit 0 and A0 gives bit 1, so r = 3: the high nibble of CHR slot 1.
        int r = ((addr >> 1) & 1) | ((addr & 1) << 1);
        switch (addr & 0xf000) {
            case 0x8000:
                // Five bits, as on the VRC4. There is no PRG swap mode here.
                set_CPU_bank4(data & 0x1f);
                break;

            case 0x9000:
                // Only bit 0: 0 vertical, 1 horizontal.
                if ((data & 1) == 0) {
                    set_mirroring(NESCore.MIRROR_VERT);
                } else {
                    set_mirroring(NESCore.MIRROR_HORIZ);
                }
                break;

            case 0xa000:
                set_CPU_bank5(data & 0x1f);
                break;

            case 0xb000:
            case 0xc000:
            case 0xd000:
            case 0xe000:
            {
                // Registers 0/1 are the low and high nibble of the first bank in the range, 2/3
                // those of the second. Written $06 or $07, the bank is 3.
                int bank = ((addr >> 12) - 0xb) * 2 + (r >> 1);
                if ((r & 1) == 0) {
                    regs[bank] = (regs[bank] & 0xf0) | (data & 0x0f);
                } else {
                    regs[bank] = (regs[bank] & 0x0f) | ((data & 0x0f) << 4);
                }
                // The shift drops the low bit, so eight written bits give CHR banks 0-127.
                set_PPU_bank(bank, regs[bank] >> 1);
                break;
            }
        }
    }
}
