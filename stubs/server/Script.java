/*
 * Part of the stand-in server: writes small programs for the client's script VM, the way pages
 * carry them (script/MoProcess.parse, MoInstruct.parse): u16 version 1, u16 int variables,
 * u16 string variables, u16 constants and each as a varint-length string, u32 instructions and
 * each as u8 opcode, u8 operand count, varint operands, then u16 arrays. Only the few
 * instructions the server's pages need: load an integer, load a string constant, call a native
 * function, end.
 */
package server;

import java.util.ArrayList;

final class Script {
	private static final int END = 0, LOAD_INT = 15, LOAD_STR = 16, CALL_NATIVE = 43;

	private final ArrayList<String> fConsts = new ArrayList<String>();
	private final ByteWriter fCode = new ByteWriter();
	private int fCount = 0;

	/** The index of the next instruction: where a function written next starts. */
	int Next() {
		return fCount;
	}

	/** Integer register reg = v. */
	Script Int(final int reg, final int v) {
		return Op(LOAD_INT, reg, v);
	}

	/** String register reg = s. */
	Script Str(final int reg, final String s) {
		int i = fConsts.indexOf(s);
		if (i < 0) {
			fConsts.add(s);
			i = fConsts.size() - 1;
		}
		return Op(LOAD_STR, reg, i);
	}

	/** Calls the native function named in string register name with the integer and string registers given. */
	Script Call(final int name, final int intReg, final int strReg) {
		return Op(CALL_NATIVE, name, intReg, strReg);
	}

	Script End() {
		return Op(END);
	}

	byte[] Bytes() {
		final ByteWriter w = new ByteWriter().U16(1).U16(0).U16(0).U16(fConsts.size());
		for (final String s : fConsts) {
			final byte[] b = ByteWriter.Utf8(s);
			VarInt(w, b.length);
			w.Raw(b);
		}
		return w.U32(fCount).Raw(fCode.toByteArray()).U16(0).toByteArray();
	}

	private Script Op(final int code, final int... operands) {
		fCode.U8(code).U8(operands.length);
		for (final int v : operands) {
			VarInt(fCode, v);
		}
		fCount++;
		return this;
	}

	/** 7 bits a byte, the most significant group first; the high bit says another byte follows. */
	private static void VarInt(final ByteWriter w, final int v) {
		int n = 1;
		while (n < 5 && (v >>> (7 * n)) != 0) {
			n++;
		}
		for (int i = n - 1; i >= 0; i--) {
			w.U8(((v >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
		}
	}
}
