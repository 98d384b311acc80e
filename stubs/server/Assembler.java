/*
 * Part of the stand-in server: turns a script listing (stubs/server/site/<Name>.asm) into the
 * program a page carries for the client's script VM, in the layout script/MoProcess.parse and
 * MoInstruct.parse read (see Script). One instruction a line: the opcode's name as MoInstruct
 * gives it, then its operands split by commas. An operand is a number (a register, a variable
 * or an immediate value), a "quoted string" (the index of a string constant, added on first
 * use), or the name of a label (the index of the instruction after "name:"). Lines starting with
 * # are comments; "ints <n>" and "strs <n>" give the number of int and string variables.
 *
 *   main:
 *   	MOVSTR 1, "view.onItem"
 *   	MOVINT 1, onAsk
 *   	CALLNATIVE 1, 1, 2
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Assembler {
	/** The opcodes by their byte (MoInstruct). */
	private static final List<String> OPS = Arrays.asList(("END PUSH POP POPCONT ADD SUB MUL DIV MOD LSH RSH AND OR XOR NOT "
			+ "MOVINT MOVSTR SWAPINT SWAPSTR COPYINT COPYSTR LOADINTVAR SAVEINTVAR LOADSTRVAR SAVESTRVAR "
			+ "LOADINTID SAVEINTID LOADSTRID SAVESTRID LOADINTIDX SAVEINTIDX LOADSTRIDX SAVESTRIDX "
			+ "JE JNE JL JLE JG JGE JMP SLEEP CALL RET CALLNATIVE TOSTR TOINT STRLEN STRCMP SUBSTR STRCAT STRREPLACE "
			+ "WAIT OPENTHREAD LBLTOINT URLENCODE ALOADVAR ASAVEVAR ACOPY ASWAP AEQL ASIZE ATOSTR AFROMSTR "
			+ "AHASKEY AGETK ASETK AGETI ASETI ADELI ADELK AAPPEND AINSERT AGETTYPEK AGETTYPEI WAITSTR NOTIFYSTR "
			+ "AHASKEYI CALLREG STRMATCH STRPOS STRCASE CALLNATIVEEX OPENTHREADEX").split(" "));
	private static final Pattern OPERAND = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|[^,\\s]+");

	private Assembler() {
	}

	/** The program of listing f. */
	static byte[] Assemble(final File f) throws IOException {
		final List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		// first pass: where the labels are
		final HashMap<String, Integer> labels = new HashMap<String, Integer>();
		int n = 0;
		for (final String raw : lines) {
			final String line = raw.trim();
			if (line.endsWith(":")) {
				labels.put(line.substring(0, line.length() - 1), n);
			} else if (line.length() > 0 && !line.startsWith("#") && OPS.contains(line.split("\\s+")[0])) {
				n++;
			}
		}
		int ints = 0, strs = 0;
		final ArrayList<String> consts = new ArrayList<String>();
		final ByteWriter code = new ByteWriter();
		for (final String raw : lines) {
			final String line = raw.trim();
			if (line.length() == 0 || line.startsWith("#") || line.endsWith(":")) {
				continue;
			}
			final String[] a = line.split("\\s+", 2);
			if (a[0].equals("ints")) {
				ints = Integer.parseInt(a[1]);
				continue;
			} else if (a[0].equals("strs")) {
				strs = Integer.parseInt(a[1]);
				continue;
			}
			final int op = OPS.indexOf(a[0]);
			if (op < 0) {
				throw new IOException(f.getName() + ": unknown instruction in the line " + line);
			}
			final ArrayList<Integer> vs = new ArrayList<Integer>();
			final Matcher m = OPERAND.matcher(a.length > 1 ? a[1] : "");
			while (m.find()) {
				if (m.group(1) != null) {
					final String s = m.group(1).replace("\\\"", "\"").replace("\\t", "\t");
					if (!consts.contains(s)) {
						consts.add(s);
					}
					vs.add(consts.indexOf(s));
				} else if (labels.containsKey(m.group())) {
					vs.add(labels.get(m.group()));
				} else {
					try {
						vs.add(Integer.parseInt(m.group()));
					} catch (NumberFormatException e) {
						throw new IOException(f.getName() + ": unknown operand " + m.group() + " in the line " + line);
					}
				}
			}
			code.U8(op).U8(vs.size());
			for (final int v : vs) {
				VarInt(code, v);
			}
		}
		final ByteWriter w = new ByteWriter().U16(1).U16(ints).U16(strs).U16(consts.size());
		for (final String s : consts) {
			final byte[] b = ByteWriter.Utf8(s);
			VarInt(w, b.length);
			w.Raw(b);
		}
		return w.U32(n).Raw(code.toByteArray()).U16(0).toByteArray();
	}

	/**
	 * 7 bits a byte, the most significant group first; the high bit says another byte follows.
	 * The client's reader adds 1 to a negative result, so a negative v is written as v - 1.
	 */
	private static void VarInt(final ByteWriter w, final int value) {
		final int v = value < 0 ? value - 1 : value;
		int n = 1;
		while (n < 5 && (v >>> (7 * n)) != 0) {
			n++;
		}
		for (int i = n - 1; i >= 0; i--) {
			w.U8(((v >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
		}
	}
}
