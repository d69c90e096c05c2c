/**
 * Emulates one cartridge board's bank switching and scanline interrupt. Reset loads the default
 * banks and register values. MemoryWrite masks each CPU write address with patch and decodes it
 * into a PRG bank, mirroring, a 1K CHR bank nibble or an IRQ register. HSync advances the IRQ
 * counter once per call. CHR bank numbers are built a nibble at a time in regs, so every write
 * needs the other nibble kept from earlier. The IRQ fields are shared: MemoryWrite loads and arms
 * them, and HSync counts and fires.
 */
public final class Mapper023 extends Mapper {

    /**
     * Entries 0 to 7 hold the eight 1K CHR bank numbers so a half-byte write can keep the other
     * nibble; entry 8 is the PRG mode bit, always 0 or 2.
     */
    private int[] regs;
    /**
     * Bit 1 means the counter is running; bit 0 is what an acknowledge copies into both bits,
     * re-arming when set and stopping when clear.
     */
    private int irq_enabled;
    private int irq_counter;
    private int irq_latch;

    public Mapper023(NESCore parent) {
        super(parent);
        regs = new int[9];
    }

    public final void Reset() {
        // Address mask applied to register writes; one ROM decodes fewer address lines
        patch = 0xffff;
        // With mask 0xf00c a write to 0xb005 becomes 0xb004 and sets the high nibble of regs[0];
        // with 0xffff the same write matches no case and is ignored.
        if (nes.crc == 0x93794634) {
            patch = 0xf00c;
        }

        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }

        // These start values match the identity CHR mapping set above, so the first nibble write
        // combines with the bank actually mapped.
        regs[0] = 0;
        regs[1] = 1;
        regs[2] = 2;
        regs[3] = 3;
        regs[4] = 4;
        regs[5] = 5;
        regs[6] = 6;
        regs[7] = 7;
        regs[8] = 0;

        irq_enabled = 0;
        irq_counter = 0;
        irq_latch = 0;
    }


    public final void MemoryWrite(int addr, int data) {

        switch (addr & patch) {
            case 0x8000:
            case 0x8004:
            case 0x8008:
            case 0x800c:
                // With the mode bit set the 8K bank goes to slot 6 instead of slot 4; banks
                // already loaded do not move when the mode changes.
                if (regs[8] != 0) {
                    set_CPU_bank6(data);
                } else {
                    set_CPU_bank4(data);
                }
                break;

            case 0x9000:
                // A write of 0xff leaves mirroring unchanged. Otherwise the low two bits pick the
                // mode: 0 selects vertical, 1 horizontal, 2 all page 0, and 3 all page 1.
                if (data != 0xff) {
                    data&=3;
                    if (0==data) {
                        set_mirroring(NESCore.MIRROR_VERT);
                    } else if (data==1) {
                        set_mirroring(NESCore.MIRROR_HORIZ);
                    } else if (data==2) {
                        set_mirroring(0, 0, 0, 0);
                    } else
                    	set_mirroring(1, 1, 1, 1);
                }
                break;

            case 0x9008:
            {
                regs[8]=data&2;
                break;
            }

            case 0xa000:
            case 0xa004:
            case 0xa008:
            case 0xa00c:
                set_CPU_bank5(data);
                break;

            case 0xb000:
                // Low-nibble write: regs[0]=0x35 and data 0x07 give bank 0x37, applied at once;
                // the high-nibble cases work the same way on the upper four bits.
                regs[0]=(regs[0]&0xf0)|(data&0x0f);
                set_PPU_bank0(regs[0]);
                break;

            case 0xb001:
            case 0xb004:
                regs[0]=(regs[0]&0x0f)|((data&0x0f)<<4);
                set_PPU_bank0(regs[0]);
                break;

            case 0xb002:
            case 0xb008:
                regs[1]=(regs[1]&0xf0)|(data&0x0f);
                set_PPU_bank1(regs[1]);
                break;

            case 0xb003:
            case 0xb00c:
                regs[1]=(regs[1]&0x0f)|((data&0x0f)<<4);
                set_PPU_bank1(regs[1]);
                break;

            case 0xc000:
                regs[2]=(regs[2]&0xf0)|(data&0x0f);
                set_PPU_bank2(regs[2]);
                break;

            case 0xc001:
            case 0xc004:
                regs[2]=(regs[2]&0x0f)|((data&0x0f)<<4);
                set_PPU_bank2(regs[2]);
                break;

            case 0xc002:
            case 0xc008:
                regs[3]=(regs[3]&0xf0)|(data&0x0f);
                set_PPU_bank3(regs[3]);
                break;

            case 0xc003:
            case 0xc00c:
                regs[3]=(regs[3]&0x0f)|((data&0x0f)<<4);
                set_PPU_bank3(regs[3]);
                break;

            case 0xd000:
                regs[4]=(regs[4]&0xf0)|(data&0x0f);
                set_PPU_bank4(regs[4]);
                break;

            case 0xd001:
            case 0xd004:
                regs[4]=(regs[4]&0x0f)|((data&0x0f)<<4);
                set_PPU_bank4(regs[4]);
                break;

            case 0xd002:
            case 0xd008:
                regs[5]=(regs[5]&0xf0)|(data&0x0f);
                set_PPU_bank5(regs[5]);
                break;

            case 0xd003:
            case 0xd00c:
                regs[5]=(regs[5]&0x0f)|((data&0x0f)<<4);
                set_PPU_bank5(regs[5]);
                break;

            case 0xe000:
                regs[6]=(regs[6]&0xf0)|(data&0x0f);
                set_PPU_bank6(regs[6]);
                break;

            case 0xe001:
            case 0xe004:
                regs[6]=(regs[6]&0x0f)|((data&0x0f)<<4);
                set_PPU_bank6(regs[6]);
                break;

            case 0xe002:
            case 0xe008:
                regs[7]=(regs[7]&0xf0)|(data&0x0f);
                set_PPU_bank7(regs[7]);
                break;

            case 0xe003:
            case 0xe00c:
                regs[7]=(regs[7]&0x0f)|((data&0x0f)<<4);
                set_PPU_bank7(regs[7]);
                break;

            case 0xf000:
            {
                irq_latch=(irq_latch&0xf0)|(data&0x0f);
                break;
            }

            case 0xf004:
            {
                irq_latch=(irq_latch&0x0f)|((data&0x0f)<<4);
                break;
            }

            case 0xf008:
            {
                // Setting bit 1 reloads the counter from the latch right away, so the latch
                // nibbles must be written first.
                irq_enabled=data&3;
                if (0!=(irq_enabled&2))
                    irq_counter=irq_latch;
                break;
            }

            case 0xf00c:
            {
                // Acknowledge: if bit 0 was set irq_enabled becomes 3 and counting goes on,
                // otherwise it becomes 0.
                irq_enabled=(irq_enabled&1)*3;
                break;
            }
        }
    }

    public final void HSync(int scanline) {
        
        // A latch L gives an IRQ every 0x100-L calls; for L=0xfd the counter goes 0xfd, 0xfe, 0xff
        // and the third call fires.
        if (0!=(irq_enabled&2)) {
           if (irq_counter==0xff) {
              nes.do_irq();
              irq_counter=irq_latch;
              // Firing applies the same acknowledge rule as a 0xf00c write, so counting only
              // continues if bit 0 was set.
              irq_enabled=(irq_enabled&1)*3;
           } else
              irq_counter++;
        }
    }
}
