/**
 * Drives bank switching and a one-shot scanline IRQ, matching write addresses exactly. A 0x8000
 * write picks a 16K PRG unit, a 0xc000 write an 8K bank, and the 0xd000 and 0xe000 groups set 1K
 * CHR banks with their middle two offsets crossed. MemoryWrite loads the latch and enable bits
 * that HSync counts against.
 */
public final class Mapper026 extends Mapper {

    private int irq_latch;
    private int irq_counter;
    private int irq_enabled;

    public Mapper026(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);

        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }

        irq_enabled = 0;
        irq_counter = 0;
    }

    public final void MemoryWrite(int addr, int data) {
        // With no address mask, a write to 0xb007 or any other unlisted address does nothing.
        switch (addr) {
            case 0x8000:
                set_CPU_bank4(2 * data + 0);
                set_CPU_bank5(2 * data + 1);
                break;

            case 0xb003:
                // Only 0x08, 0x20, 0x24, 0x28 and 0x2c change mirroring; any other value keeps the
                // current one.
                switch (data & 0x7f) {
                    case 8:
                    case 0x2c:
                        set_mirroring(1, 1, 1, 1);
                        break;

                    case 0x20:
                        set_mirroring(NESCore.MIRROR_VERT);
                        break;

                    case 0x24:
                        set_mirroring(NESCore.MIRROR_HORIZ);
                        break;

                    case 0x28:
                        set_mirroring(0, 0, 0, 0);
                        break;
                }
                break;

            case 0xc000:
                set_CPU_bank6(data);
                break;

            case 0xd000:
                set_PPU_bank0(data);
                break;

            case 0xd001:
                // Offset 1 selects bank 2 and offset 2 selects bank 1; the 0xe000 group crosses
                // banks 5 and 6 the same way.
                set_PPU_bank2(data);
                break;

            case 0xd002:
                set_PPU_bank1(data);
                break;

            case 0xd003:
                set_PPU_bank3(data);
                break;

            case 0xe000:
                set_PPU_bank4(data);
                break;

            case 0xe001:
                set_PPU_bank6(data);
                break;

            case 0xe002:
                set_PPU_bank5(data);
                break;

            case 0xe003:
                set_PPU_bank7(data);
                break;

            case 0xf000:
                irq_latch = data;
                break;

            case 0xf001:
                // Replaces the whole field with bit 0, which also clears bit 1.
                irq_enabled = data & 1;
                break;

            case 0xf002:
                irq_enabled = data & 3;
                if (0 != (irq_enabled & 2)) {
                    irq_counter = irq_latch;
                }
                break;
        }
    }

    public final void HSync(int scanline) {
        // Counts while either low bit is set. Reaching 0xfe or more raises the IRQ, reloads and
        // disables; latch 0xfc goes 0xfd, 0xfe, and the third call fires.
        if ((irq_enabled & 3)!=0) {
            if (irq_counter >= 0xfe) {
                nes.do_irq();
                irq_counter = irq_latch;
                irq_enabled = 0;
            } else {
                irq_counter++;
            }
        }
    }
}
