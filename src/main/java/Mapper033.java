/**
 * Emulates a board with 8K PRG banks, 2K and 1K CHR banks and a one-shot scanline IRQ, matching
 * addresses exactly. The patch flag set in Reset makes 0x8000 writes take mirroring from bit 6 and
 * limits PRG bank numbers to five bits; patch2 picks how HSync raises the IRQ. MemoryWrite loads
 * the counter and enable. HSync counts only while enabled, on scanlines 0 to 239, with bit 3 or 4
 * of PPU_R1 set.
 */
public final class Mapper033 extends Mapper {

    private int patch2;
    private int irq_enabled;
    private int irq_counter;

    public Mapper033(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        // These ROMs take mirroring from bit 6 of the first PRG register
        patch = 0;
        if (nes.crc == 0x5e9bc161
                || nes.crc == 0xecdbafa4
                || nes.crc == 0x59cd0c31
                || nes.crc == 0x837c1342
                || nes.crc == 0x42d893e4
                || nes.crc == 0x07ee6d8f
                || nes.crc == 0x5193fb54) {
            patch = 1;
        }
        // This ROM needs the IRQ delivered immediately instead of pending
        if (nes.crc == 0x63bb86b5) {
            patch2 = 1;
        }

        // Set CPU bank pointers
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }

        irq_enabled = 0;
        irq_counter = 0;
    }

    public final void MemoryWrite(int addr, int data) {
        switch (addr) {
            case 0x8000:
                if (0 != patch) {
                    if (0 != (data & 0x40)) {
                        set_mirroring(NESCore.MIRROR_HORIZ);
                    } else {
                        set_mirroring(NESCore.MIRROR_VERT);
                    }
                    // Bits 0 to 4 choose the bank, so data 0x45 sets horizontal mirroring and bank
                    // 5.
                    set_CPU_bank4(data & 0x1f);
                } else {
                    set_CPU_bank4(data);
                }
                break;

            case 0x8001:
                if (0 != patch) {
                    set_CPU_bank5(data & 0x1f);
                } else {
                    set_CPU_bank5(data);
                }
                break;

            case 0x8002:
                // One byte picks a 2K unit as two 1K banks: data 5 gives banks 10 and 11.
                set_PPU_bank0(2 * data + 0);
                set_PPU_bank1(2 * data + 1);
                break;

            case 0x8003:
                set_PPU_bank2(2 * data + 0);
                set_PPU_bank3(2 * data + 1);
                break;

            case 0xa000:
                set_PPU_bank4(data);
                break;

            case 0xa001:
                set_PPU_bank5(data);
                break;

            case 0xa002:
                set_PPU_bank6(data);
                break;

            case 0xa003:
                set_PPU_bank7(data);
                break;

            case 0xc000:
                // The counter is written directly with no latch; after firing it is left at 0.
                irq_counter = data;
                break;

            case 0xc001:
            case 0xc002:
            case 0xe001:
            case 0xe002:
                // Any nonzero byte enables counting.
                irq_enabled = data;
                break;

            case 0xe000:
                if (0 != (data & 0x40)) {
                    set_mirroring(NESCore.MIRROR_HORIZ);
                } else {
                    set_mirroring(NESCore.MIRROR_VERT);
                }
                break;
        }
    }

    public final void HSync(int scanline) {
        if (irq_enabled!=0) {
            if ((0 != (nes.PPU_R1 & 0x18)) && (scanline >= 0) && (scanline <= 239)) {
                if (irq_counter == 0) {
                    if (0 != patch2) {
                        nes.do_irq();
                    } else {
                        nes.do_pending_irq();
                    }
                    irq_counter = 0;
                    irq_enabled = 0;
                } else {
                    irq_counter++;
                    // Counts up with 8-bit wraparound and fires at 0: a counter of 0xfe goes 0xff,
                    // 0x00, and the third counted call fires. Firing also disables, so each IRQ
                    // needs a new enable write.
                    irq_counter &= 0xff;
                }
            }
        }
    }
}
