import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * J.Y. Company ASIC as wired on mapper 90 boards: PRG in 8K, 16K or 32K banks (optionally also
 * at $6000), CHR in 1K to 8K banks, an outer bank, mirroring, an IRQ counter with a prescaler and
 * a multiplier at $5800. The jumper of these boards keeps ROM nametables and per-nametable
 * mirroring ($B000-$B007, $D000 bit 5, $D001 bit 3) off.
 */
public final class Mapper090 extends Mapper {

    /**
     * $8000-$8003, 7 bits each.
     */
    private int[] prg = new int[4];
    // 16-bit CHR bank numbers: $9000-$9007 low bytes, $A000-$A007 high bytes.
    private int[] chr = new int[8];
    private int mode, outer;
    private int irq_enabled, irq_mode, irq_prescaler, irq_counter, irq_xor, irq_clock;
    /**
     * The two factors, the accumulator and the $5803 value read back at $5803.
     */
    private int mul1, mul2, acc, test;
    // Pages for $8000-$FFFF and $6000, rebuilt by set_prg.
    private final int[] p = new int[5];

    public Mapper090(NESCore parent) {
        super(parent);
        // Set only by the mappers in these files that count CPU cycles in Clock.
        parent.exclk_mapper = true;
    }

    public final void Reset() {
        for (int i = 0; i < 4; i++) prg[i] = 0;
        for (int i = 0; i < 8; i++) chr[i] = 0;
        mode = outer = 0;
        irq_enabled = irq_mode = irq_prescaler = irq_counter = irq_xor = irq_clock = 0;
        mul1 = mul2 = acc = test = 0;
        // Mode 0 with all registers 0 maps the last 32K and the first 8K of CHR.
        set_prg();
        set_chr();
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        for (int j = 0; j < 4; j++) prg[j] = i.readInt();
        for (int j = 0; j < 8; j++) chr[j] = i.readInt();
        mode = i.readInt();
        outer = i.readInt();
        irq_enabled = i.readInt();
        irq_mode = i.readInt();
        irq_prescaler = i.readInt();
        irq_counter = i.readInt();
        irq_xor = i.readInt();
        irq_clock = i.readInt();
        mul1 = i.readInt();
        mul2 = i.readInt();
        acc = i.readInt();
        test = i.readInt();
        // NESCore does not save the $6000 page.
        set_prg();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        for (int j = 0; j < 4; j++) o.writeInt(prg[j]);
        for (int j = 0; j < 8; j++) o.writeInt(chr[j]);
        o.writeInt(mode);
        o.writeInt(outer);
        o.writeInt(irq_enabled);
        o.writeInt(irq_mode);
        o.writeInt(irq_prescaler);
        o.writeInt(irq_counter);
        o.writeInt(irq_xor);
        o.writeInt(irq_clock);
        o.writeInt(mul1);
        o.writeInt(mul2);
        o.writeInt(acc);
        o.writeInt(test);
    }

    /** PRG mode 3 is 8K banking with bits 0-6 of the bank number in reverse order. */
    private final int prg_reg(int n) {
        int v = prg[n];
        if ((mode & 3) != 3) return v;
        int r = 0;
        // $01 reads as $40 and $03 as $60.
        for (int i = 0; i < 7; i++) r |= ((v >> i) & 1) << (6 - i);
        return r;
    }

    /**
     * Mode 1 with $8003 = 5 puts 8K page 11 at $6000, and mode 0 puts page 23 there.
     */
    private final void set_prg() {
        // Mode 0 banks 32K, mode 1 16K, modes 2 and 3 8K; s is the shift to 8K pages.
        int s = (mode & 3) == 0 ? 2 : (mode & 3) == 1 ? 1 : 0;
        // r3 also supplies the $6000 bank.
        int r3 = prg_reg(3);
        // Without mode bit 2 the bank ending at $FFFF is the last one of the outer bank.
        int last = (mode & 4) != 0 ? r3 : 0x7f;
        // Mode 0 with last $7F gives pages $1FC-$1FF, masked below to $3C-$3F, the last 32K of the
        // block.
        if (s == 2) {
            for (int i = 0; i < 4; i++) p[i] = (last << 2) + i;
        } else if (s == 1) {
            p[0] = prg_reg(1) << 1;
            p[1] = p[0] + 1;
            p[2] = last << 1;
            p[3] = p[2] + 1;
        } else {
            p[0] = prg_reg(0);
            p[1] = prg_reg(1);
            p[2] = prg_reg(2);
            p[3] = last;
        }
        // The $6000 page is the last 8K of the $8003 bank.
        p[4] = (r3 << s) | ((1 << s) - 1);
        // Bits 1-2 of the outer bank pick a 512K PRG block.
        int b = (outer & 6) << 5;
        // Six bits keep each page inside the block: outer 2 gives b $40 and pages $40-$7F.
        for (int i = 0; i < 5; i++) p[i] = b | (p[i] & 0x3f);
        set_CPU_banks(p[0], p[1], p[2], p[3]);
        // Mode bit 7 puts ROM at $6000, otherwise PRG RAM.
        if ((mode & 0x80) != 0) set_CPU_bank(3, p[4]);
        else nes.cpu_map[3] = nes.SRAM;
    }

    private final void set_chr() {
        // Mode bits 3-4: 0 banks 8K, 1 4K, 2 2K, 3 1K; s is the shift to 1K pages.
        int s = 3 - ((mode >> 3) & 3);
        // Outer bits 3-4 pick a 512K CHR block; without bit 5, bit 0 picks its 256K half.
        int mask = (outer & 0x20) != 0 ? 0x1ff : 0xff;
        // Outer $08 gives b $200, page 512, which is 512K. Outer bit 0 adds $100 (256K) only while
        // bit 5 is clear.
        int b = ((outer & 0x18) << 6) | ((outer & 0x20) != 0 ? 0 : (outer & 1) << 8);
        for (int i = 0; i < 8; i++) {
            // A bank of 2^s pages takes the register of its first slot.
            int r = (i >> s) << s;
            // With 2K banks (s 1) slot 3 uses chr[2] and page chr[2]*2+1: chr[2] = 5 gives 11.
            set_PPU_bank(i, b | (((chr[r] << s) + i - r) & mask));
        }
    }

    public final int MemoryReadLow(int addr) {
        // The jumper register reads 0.
        if (addr == 0x5000 || addr == 0x5400 || addr == 0x5c00) return 0;
        // The mask makes $5800-$5803 repeat through $5FFF.
        switch (addr & 0xf803) {
        case 0x5800: return (mul1 * mul2) & 0xff;
        // Factors of at most $FF give at most $FE01, so the high byte fits in 8 bits.
        case 0x5801: return (mul1 * mul2) >> 8;
        case 0x5802: return acc;
        case 0x5803: return test;
        }
        // Other reads give the high byte of the address: $5123 reads $51.
        return addr >> 8;
    }

    public final void MemoryWriteLow(int addr, int data) {
        switch (addr & 0xf803) {
        case 0x5800: mul1 = data; break;
        case 0x5801: mul2 = data; break;
        // Adds with an 8-bit wrap: $F0 + $20 gives $10.
        case 0x5802: acc = (acc + data) & 0xff; break;
        // Also clears the accumulator.
        case 0x5803: acc = 0; test = data; break;
        }
    }

    /**
     * $8800 is ignored, while $C800 reaches the IRQ registers.
     */
    public final void MemoryWrite(int addr, int data) {
        // Only the IRQ registers answer with A11 set.
        if ((addr & 0x0800) != 0 && (addr & 0xf000) != 0xc000) return;
        switch (addr & 0xf000) {
        case 0x8000:
            // Only A0-A1 count, so a write to $8004 sets the $8000 register.
            prg[addr & 3] = data & 0x7f;
            set_prg();
            break;
        case 0x9000:
            // Low and high bytes of the same CHR register. Either write maps all CHR again.
            chr[addr & 7] = (chr[addr & 7] & 0xff00) | data;
            set_chr();
            break;
        case 0xa000:
            chr[addr & 7] = (chr[addr & 7] & 0xff) | (data << 8);
            set_chr();
            break;
        case 0xc000:
            switch (addr & 7) {
            // Bit 0 picks enable or disable.
            case 0: if ((data & 1) != 0) irq_enabled = 1; else irq_disable(); break;
            case 1: irq_mode = data; break;
            case 2: irq_disable(); break;
            case 3: irq_enabled = 1; break;
            // The prescaler and counter take the value XORed with $C006.
            case 4: irq_prescaler = data ^ irq_xor; break;
            case 5: irq_counter = data ^ irq_xor; break;
            // Applies only to later $C004 and $C005 writes.
            case 6: irq_xor = data; break;
            }
            break;
        case 0xd000:
            // $D002 writes set nothing.
            switch (addr & 3) {
            case 0:
                // The mode feeds both the PRG and the CHR layout.
                mode = data;
                set_prg();
                set_chr();
                break;
            case 1:
                // 0 vertical, 1 horizontal, 2 and 3 one screen from the first or second page.
                data &= 3;
                if (data == 0) set_mirroring(NESCore.MIRROR_VERT);
                else if (data == 1) set_mirroring(NESCore.MIRROR_HORIZ);
                else set_mirroring(data - 2, data - 2, data - 2, data - 2);
                break;
            case 3:
                outer = data;
                set_prg();
                set_chr();
                break;
            }
            break;
        }
    }

    /** Disabling acknowledges the IRQ, stops counting and clears the prescaler. */
    private final void irq_disable() {
        irq_enabled = 0;
        irq_prescaler = 0;
        nes.clear_mapper_irq();
    }

    /**
     * Each tick steps the prescaler up or down ($C001 bits 6-7); when its masked bits (all 8, or
     * the low 3 with $C001 bit 2) wrap, the counter steps the same way, and its wrap raises the IRQ.
     */
    private final void irq_tick(int n) {
        int dir = irq_mode >> 6;
        // Directions 0 and 3 hold both the prescaler and the counter.
        if (irq_enabled == 0 || dir == 0 || dir == 3) return;
        // With mask 7 the counter steps every 8 ticks.
        int mask = (irq_mode & 4) != 0 ? 7 : 0xff;
        while (n-- > 0) {
            if (dir == 1) {
                irq_prescaler = (irq_prescaler + 1) & 0xff;
                // Counting up, the counter steps when the masked bits roll over to 0.
                if ((irq_prescaler & mask) != 0) continue;
                irq_counter = (irq_counter + 1) & 0xff;
                // The IRQ comes on the wrap from $FF to $00.
                if (irq_counter == 0) nes.set_mapper_irq();
            } else {
                irq_prescaler = (irq_prescaler - 1) & 0xff;
                // Counting down, it steps when the masked bits roll over to all ones.
                if ((irq_prescaler & mask) != mask) continue;
                irq_counter = (irq_counter - 1) & 0xff;
                // The IRQ comes on the wrap from $00 to $FF.
                if (irq_counter == 0xff) nes.set_mapper_irq();
            }
        }
    }

    /** Source 0 ticks once per CPU cycle (12 clock units). */
    public final void Clock(int cycles) {
        // Only source 0 counts here.
        if ((irq_mode & 3) != 0) return;
        irq_clock += cycles;
        int n = irq_clock / 12;
        // The remainder carries into the next call.
        irq_clock %= 12;
        irq_tick(n);
    }

    /**
     * While rendering, source 1 (PPU A12 rises) ticks 8 times and source 2 (PPU reads) 170 times
     * on each visible line and the pre-render line. Source 3 (CPU writes) is not counted.
     */
    public final void HSync(int scanline) {
        if ((scanline < 240 || scanline == 261) && (nes.PPU_R1 & 0x18) != 0) {
            if ((irq_mode & 3) == 1) irq_tick(8);
            else if ((irq_mode & 3) == 2) irq_tick(170);
        }
    }
}
