/*
 * Emulates a cartridge mapper whose CPU and PPU bank numbers are loaded through a select/data
 * register pair. The swap bits in regs[0] decide how MMC3_set_CPU_banks and MMC3_set_PPU_banks
 * place those numbers. HSync runs a scanline counter that reloads from a latch and raises the
 * mapper IRQ. A crc check in Reset picks a patch value that changes what $5E00/$5E01 return.
 * StateSave and StateLoad handle the fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Mapper004 extends Mapper {
	// Sequence returned from $5E01 when patch == 3
	private static final int[] security_data = {
		0xFF,0xBF,0xB7,0x97,
		0x97,0x17,0x57,0x4F,
		0x6F,0x6B,0xEB,0xA9,
		0xB1,0x90,0x94,0x14,
		0x56,0x4E,0x6F,0x6B,
		0xEB,0xA9,0xB1,0x90,
		0xD4,0x5C,0x3E,0x26,
		0x87,0x83,0x13,0x00,
	};

    /**
     * Last value written to each of the eight registers, indexed by the decoded address.
     */
    private int[] regs = new int[8];
    /**
     * Bank numbers in 8k PRG pages and 1k CHR pages; chr01 and chr23 are even starts of 2k pairs.
     */
    private int prg0,prg1,chr01,chr23,chr4,chr5,chr6,chr7;
    /**
     * irq_preset and irq_preset_vbl are nonzero while the counter must be reloaded from irq_latch
     * on the next visible scanline.
     */
    private int irq_enabled,irq_counter,irq_latch, irq_preset, irq_preset_vbl;

    /**
     * Bit 7 moves the 2k CHR pairs to banks 4-7.
     */
    private final int chr_swap() {return regs[0] & 0x80;}
    /**
     * Bit 6 swaps the roles of $8000 and $C000.
     */
    private final int prg_swap() {return regs[0] & 0x40;}

    /**
     * Read position in the $5E01 sequence; a $5E00 read resets it.
     */
    private int vs_index;

    public Mapper004(NESCore nes){
        super(nes);
    }
    @Override
    public final void Reset() {
    	patch = 0;
		// patch stays 0 unless the crc matches one of these values.
		if(nes.crc == 0xDEBEA5A6 || nes.crc == 0xC5FEA9F2){
			this.patch = 1;
		}
		if(nes.crc == 0xD7A97B38){
			this.patch = 2;
		}
		if(nes.crc==0xEB2DBA63){
			this.patch = 3;
			vs_index = 0;
		}
		if(nes.crc == 0x135ADF7C){
			this.patch = 4;
			vs_index = 0;
		}
		
        for(int i=0;i<8;i++) regs[i] = 0;
        prg0 = 0;
        prg1 = 1;
        MMC3_set_CPU_banks();
        // Without VROM the CHR numbers stay 0, and no mapping call is made here.
        if(num_1k_VROM_banks!=0){
            chr01 = 0;
            chr23 = 2;
            chr4 = 4;
            chr5 = 5;
            chr6 = 6;
            chr7 = 7;
            MMC3_set_PPU_banks();
        }else{
            chr01 = chr23 = chr4 = chr5 = chr6 = chr7 = 0;
        }
        irq_enabled = 0;
        irq_counter = 0;
        // The latch starts at 0xFF, so the counter reloads to 255 until the game writes $C000.
        irq_latch = 0xFF;
        irq_preset = 0;
        irq_preset_vbl = 0;
    }
    /**
     * Must read in exactly the order StateSave writes, including patch first.
     */
    @Override
    public final void StateLoad(DataInputStream dis) throws IOException{
    	patch = dis.readInt();
	    for(int i=0;i<8;i++) regs[i] = dis.readInt();
        prg0 = dis.readInt();
        prg1 = dis.readInt();
        chr01 = dis.readInt();
        chr23 = dis.readInt();
        chr4 = dis.readInt();
        chr5 = dis.readInt();
        chr6 = dis.readInt();
        chr7 = dis.readInt();
        irq_enabled = dis.readInt();
        irq_counter = dis.readInt();
        irq_latch = dis.readInt();
        vs_index = dis.readInt();
        irq_preset = dis.readInt();
        irq_preset_vbl = dis.readInt();
    }

    @Override
    public final void StateSave(DataOutputStream dos) throws IOException{
    	dos.writeInt(patch);
        for(int i=0;i<8;i++) dos.writeInt(regs[i]);
        dos.writeInt(prg0);
        dos.writeInt(prg1);
        dos.writeInt(chr01);
        dos.writeInt(chr23);
        dos.writeInt(chr4);
        dos.writeInt(chr5);
        dos.writeInt(chr6);
        dos.writeInt(chr7);
        dos.writeInt(irq_enabled);
        dos.writeInt(irq_counter);
        dos.writeInt(irq_latch);
        dos.writeInt(vs_index);
        dos.writeInt(irq_preset);
        dos.writeInt(irq_preset_vbl);
    }


    /**
     * Only patches 3 and 4 answer $5E00/$5E01; every other read returns the high address byte.
     */
    @Override
    public final int MemoryReadLow(int addr){
    	if(patch == 3){
			if(addr == 0x5E00){
				vs_index = 0;
				return 0;
			}else if(addr == 0x5E01){
				// The &0x1F wraps the index over the 32-entry table.
				return security_data[(vs_index++) & 0x1F];
			}
    	}else if(patch == 4){
			if(addr == 0x5E00){
				vs_index = 0;
				return 0;
			}else if(addr == 0x5E01){
				// The tenth read after a $5E00 reset returns 111; every other read returns 180.
				switch(vs_index++){
					case 9:
						return 111;
					default:
						return 180;
				}
			}
			
    	}
        // Example: address 0x5E00 yields 0x5E.
        return (addr>>8);
    }
    @Override
    public final void MemoryWrite(int addr,int data) {
        // Keeps A15-A13 and A0, so $9FFF decodes as 0x8001 and reaches the data register.
        switch (addr&0xE001) {
            case 0x8000:
                regs[0] = data;
                MMC3_set_PPU_banks();
                MMC3_set_CPU_banks();
                break;
            case 0x8001:
                {regs[1] = data;
                int write_reg = regs[1];
                // The low three bits of the last $8000 write pick the bank number this value
                // loads.
                switch(regs[0]&0x7) {
                    case 0:
                        // Cleared bit 0 keeps each 2k pair starting on an even page.
                        chr01 = write_reg&0xFE;
                        MMC3_set_PPU_banks();
                        break;
                    case 1:
                        chr23 = write_reg&0xFE;
                        MMC3_set_PPU_banks();
                        break;
                    case 2:
                        chr4 = write_reg;
                        MMC3_set_PPU_banks();
                        break;
                    case 3:
                        chr5 = write_reg;
                        MMC3_set_PPU_banks();
                        break;
                    case 4:
                        chr6 = write_reg;
                        MMC3_set_PPU_banks();
                        break;
                    case 5:
                        chr7 = write_reg;
                        MMC3_set_PPU_banks();
                        break;
                    case 6:
                        prg0 = write_reg;
                        MMC3_set_CPU_banks();
                        break;
                    case 7:
                        prg1 = write_reg;
                        MMC3_set_CPU_banks();
                        break;
                }}
                break;
            case 0xA000:
                regs[2] = data;
                // Four-screen mirroring ignores $A000 writes.
                if (nes.mirroring==NESCore.MIRROR_FOUR_SCREEN); // four-screen mirroring is left unchanged
                else if ((data&1)!=0) set_mirroring(NESCore.MIRROR_HORIZ);
                else set_mirroring(NESCore.MIRROR_VERT);
                break;
            case 0xA001:
                regs[3] = data;
                break;
            case 0xC000:
                regs[4] = data;
                irq_latch = data;
                break;
            case 0xC001:
                regs[5] = data;
                // Marks the counter for reload; during a blank line the reload is deferred through
                // irq_preset_vbl to the next visible line.
                if(nes.is_blank_line()){
                    irq_counter |= 0x80;
                    irq_preset_vbl = 0xFF;
                    irq_preset = 0;
                }else{
                    irq_counter |= 0x80;
                    irq_preset = 0xFF;
                }
                break;
            case 0xE000:
                regs[6] = data;
                // Disabling also clears any IRQ already raised.
                irq_enabled = 0; // IRQ disable
                nes. clear_mapper_irq();
                break;
            case 0xE001:
                regs[7] = data;
                irq_enabled = 1; // IRQ enable
                break;
        }
    }
    /**
     * Counts down the IRQ counter on visible scanlines.
     * @param scanline current scanline
     */
    @Override
    public final void HSync(int scanline){
        if(0<=scanline && scanline<=239){
            if(irq_preset_vbl!=0){
                irq_counter = irq_latch;
                irq_preset_vbl = 0;
            }

            // A reload line does not decrement, so latch 3 raises the IRQ on the third line after
            // the reload; latch 0 raises it on every line.
            if(irq_preset!=0){
                irq_counter = irq_latch;
                irq_preset = 0;
            }
            else if(irq_counter>0) irq_counter--;
            // Reaching zero schedules a reload on the next line, even while IRQs are disabled.
            if(irq_counter==0){
                if(irq_enabled!=0) nes.set_mapper_irq(); // assert IRQ
                irq_preset = 0xFF;
            }
        }
    }
    private final void MMC3_set_CPU_banks(){
        // $E000 always holds the last page; with the swap bit set and 16 pages the order is 14,
        // prg1, prg0, 15.
        if (prg_swap()!=0) set_CPU_banks(num_8k_ROM_banks-2,prg1,prg0,num_8k_ROM_banks-1);
        else set_CPU_banks(prg0,prg1,num_8k_ROM_banks-2,num_8k_ROM_banks-1);
    }
    private final void MMC3_set_PPU_banks(){
        if(num_1k_VROM_banks!=0) {
            // With the CHR swap bit set, the four single pages go to banks 0-3 and the 2k pairs to
            // banks 4-7.
            if(chr_swap()!=0) set_PPU_banks(chr4,chr5,chr6,chr7,chr01,chr01+1,chr23,chr23+1);
            else set_PPU_banks(chr01,chr01+1,chr23,chr23+1,chr4,chr5,chr6,chr7);
        } else { // VRAM
            if(chr_swap()!=0) {
                set_VRAM_bank(0,chr4);
                set_VRAM_bank(1,chr5);
                set_VRAM_bank(2,chr6);
                set_VRAM_bank(3,chr7);
                set_VRAM_bank(4,chr01+0);
                set_VRAM_bank(5,chr01+1);
                set_VRAM_bank(6,chr23+0);
                set_VRAM_bank(7,chr23+1);
            }else{
                set_VRAM_bank(0,chr01+0);
                set_VRAM_bank(1,chr01+1);
                set_VRAM_bank(2,chr23+0);
                set_VRAM_bank(3,chr23+1);
                set_VRAM_bank(4,chr4);
                set_VRAM_bank(5,chr5);
                set_VRAM_bank(6,chr6);
                set_VRAM_bank(7,chr7);
            }
        }
    }
}
