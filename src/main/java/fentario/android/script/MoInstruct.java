/*
 * Represents one decoded script instruction as a raw opcode byte and a list of int operands.
 * parse() fills both from a BytesReader, and toStr() turns them into a bracketed mnemonic with its
 * operands for listings and traces. The named constants give each opcode its numeric value.
 * clear() drops the operands, so toStr() is only usable between a parse() and the next clear().
 */
package fentario.android.script;

import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;

public class MoInstruct
{

	/**
	 * Opcodes run without gaps from 0 to 82, and each value must match the byte the encoder
	 * writes, so changing or reordering one changes how every existing instruction stream decodes.
	 */
	final public static byte END = 0;
	final public static byte PUSH = 1;
	final public static byte POP = 2;
	final public static byte POPCONT = 3;
	final public static byte ADD = 4;
	final public static byte SUB = 5;
	final public static byte MUL = 6;
	final public static byte DIV = 7;
	final public static byte MOD = 8;
	final public static byte LSH = 9;
	final public static byte RSH = 10;
	final public static byte AND = 11;
	final public static byte OR = 12;
	final public static byte XOR = 13;
	final public static byte NOT = 14;

	final public static byte MOVINT = 15;
	final public static byte MOVSTR = 16;
	final public static byte SWAPINT = 17;
	final public static byte SWAPSTR = 18;

	final public static byte COPYINT = 19;
	final public static byte COPYSTR = 20;
	final public static byte LOADINTVAR = 21;
	final public static byte SAVEINTVAR = 22;
	final public static byte LOADSTRVAR = 23;
	final public static byte SAVESTRVAR = 24;
	final public static byte LOADINTID = 25;
	final public static byte SAVEINTID = 26;
	final public static byte LOADSTRID = 27;
	final public static byte SAVESTRID = 28;
	final public static byte LOADINTIDX = 29;
	final public static byte SAVEINTIDX = 30;
	final public static byte LOADSTRIDX = 31;
	final public static byte SAVESTRIDX = 32;
	final public static byte JE = 33;
	final public static byte JNE = 34;
	final public static byte JL = 35;
	final public static byte JLE = 36;
	final public static byte JG = 37;
	final public static byte JGE = 38;
	final public static byte JMP = 39;
	final public static byte SLEEP = 40;
	final public static byte CALL = 41;
	final public static byte RET = 42;
	final public static byte CALLNATIVE = 43;
	final public static byte TOSTR = 44;
	final public static byte TOINT = 45;
	final public static byte STRLEN = 46;
	final public static byte STRCMP = 47;
	final public static byte SUBSTR = 48;
	final public static byte STRCAT = 49;
	final public static byte STRREPLACE = 50;
	final public static byte WAIT = 51;
	final public static byte OPENTHREAD = 52;
	final public static byte LBLTOINT = 53;
	final public static byte URLENCODE = 54;
	final public static byte ALOADVAR = 55;
	final public static byte ASAVEVAR = 56;
	final public static byte ACOPY = 57;
	final public static byte ASWAP = 58;
	final public static byte AEQL = 59;
	final public static byte ASIZE = 60;
	final public static byte ATOSTR = 61;
	final public static byte AFROMSTR = 62;
	final public static byte AHASKEY = 63;
	final public static byte AGETK = 64;
	final public static byte ASETK = 65;
	final public static byte AGETI = 66;
	final public static byte ASETI = 67;
	final public static byte ADELI = 68;
	final public static byte ADELK = 69;
	final public static byte AAPPEND = 70;

	final public static byte AINSERT = 71;
	final public static byte AGETTYPEK = 72;
	final public static byte AGETTYPEI = 73;

	final public static byte WAITSTR = 74;
	final public static byte NOTIFYSTR = 75;

	final public static byte AHASKEYI = 76;

	final public static byte CALLREG = 77;

	final public static byte STRMATCH = 78;
	final public static byte STRPOS = 79;
	final public static byte STRCASE = 80;

	final public static byte CALLNATIVEEX = 81;

	final public static byte OPENTHREADEX = 82;

	/**
	 * Stays 0 (END) until parse() runs. Any byte value is accepted here; toStr() only names the
	 * ones listed above.
	 */
	public byte opCode = 0;

	/**
	 * Operands in stream order. The array is null until parse() and again after clear(), and
	 * toStr() reads its length, so it needs a parsed instruction.
	 */
	public int[] vars = null;

	public MoInstruct()
	{
	}

	/**
	 * Only the operands are released; opCode keeps its value.
	 */
	public final void clear()
	{
		vars = null;
	}

	/**
	 * Reads one opcode byte, then one byte giving the operand count, then that many
	 * variable-length ints. For example, an opcode byte of 4 followed by a count of 2 and two
	 * encoded ints yields ADD with two operands.
	 */
	public final void parse(BytesReader br) throws ParseException
	{
		// The cast keeps the low 8 bits of what readByte returns.
		opCode = (byte) br.readByte(); // get opcode

		int cnt = br.readByte(); // get variable # first
		// Sized exactly to the count, so a count of 0 gives an empty array, never null.
		vars = new int[cnt];
		for (int j = 0; j < cnt; j++)
		{
			// Each operand may take a different number of bytes, so the operands can only be read
			// in sequence, one after another.
			vars[j] = br.readVarInt();
		}
	}

	/**
	 * Builds "[", then the mnemonic and a space, then the operands joined by ", ", then "]". For
	 * opCode 4 with operands {1, 2} the result is "[ADD 1, 2]"; END with no operands gives "[END
	 * ]".
	 */
	public final String toStr()
	{
		StringBuffer buf = new StringBuffer("[");

		// Each case appends its own name with a trailing space, so an instruction with no operands
		// keeps that space before the closing bracket.
		switch (opCode)
		{
			case END:
				buf.append("END ");
				break;
			case PUSH:
				buf.append("PUSH ");
				break;
			case POP:
				buf.append("POP ");
				break;
			case POPCONT:
				buf.append("POPCONT ");
				break;
			case ADD:
				buf.append("ADD ");
				break;
			case SUB:
				buf.append("SUB ");
				break;
			case MUL:
				buf.append("MUL ");
				break;
			case DIV:
				buf.append("DIV ");
				break;
			case MOD:
				buf.append("MOD ");
				break;
			case LSH:
				buf.append("LSH ");
				break;
			case RSH:
				buf.append("RSH ");
				break;
			case AND:
				buf.append("AND ");
				break;
			case OR:
				buf.append("OR ");
				break;
			case XOR:
				buf.append("XOR ");
				break;
			case NOT:
				buf.append("NOT ");
				break;
			case MOVINT:
				buf.append("MOVINT ");
				break;
			case MOVSTR:
				buf.append("MOVSTR ");
				break;
			case SWAPINT:
				buf.append("SWAPINT ");
				break;
			case SWAPSTR:
				buf.append("SWAPSTR ");
				break;
			case COPYINT:
				buf.append("COPYINT ");
				break;
			case COPYSTR:
				buf.append("COPYSTR ");
				break;
			case LOADINTVAR:
				buf.append("LOADINTVAR ");
				break;
			case SAVEINTVAR:
				buf.append("SAVEINTVAR ");
				break;
			case LOADSTRVAR:
				buf.append("LOADSTRVAR ");
				break;
			case SAVESTRVAR:
				buf.append("SAVESTRVAR ");
				break;
			case LOADINTID:
				buf.append("LOADINTID ");
				break;
			case SAVEINTID:
				buf.append("SAVEINTID ");
				break;
			case LOADSTRID:
				buf.append("LOADSTRID ");
				break;
			case SAVESTRID:
				buf.append("SAVESTRID ");
				break;
			case LOADINTIDX:
				buf.append("LOADINTIDX ");
				break;
			case SAVEINTIDX:
				buf.append("SAVEINTIDX ");
				break;
			case LOADSTRIDX:
				buf.append("LOADSTRIDX ");
				break;
			case SAVESTRIDX:
				buf.append("SAVESTRIDX ");
				break;
			case JE:
				buf.append("JE ");
				break;
			case JNE:
				buf.append("JNE ");
				break;
			case JL:
				buf.append("JL ");
				break;
			case JLE:
				buf.append("JLE ");
				break;
			case JG:
				buf.append("JG ");
				break;
			case JGE:
				buf.append("JGE ");
				break;
			case JMP:
				buf.append("JMP ");
				break;
			case SLEEP:
				buf.append("SLEEP ");
				break;
			case CALL:
				buf.append("CALL ");
				break;
			case RET:
				buf.append("RET ");
				break;
			case CALLNATIVE:
				buf.append("CALLNATIVE ");
				break;
			case TOSTR:
				buf.append("TOSTR ");
				break;
			case TOINT:
				buf.append("TOINT ");
				break;
			case STRLEN:
				buf.append("STRLEN ");
				break;
			case STRCMP:
				buf.append("STRCMP ");
				break;
			case SUBSTR:
				buf.append("SUBSTR ");
				break;
			case STRCAT:
				buf.append("STRCAT ");
				break;
			case STRREPLACE:
				buf.append("STRREPLACE ");
				break;
			case WAIT:
				buf.append("WAIT ");
				break;
			case OPENTHREAD:
				buf.append("OPENTHREAD ");
				break;
			case LBLTOINT:
				buf.append("LBLTOINT ");
				break;
			case URLENCODE:
				buf.append("URLENCODE ");
				break;
			case ALOADVAR:
				buf.append("ALOADVAR ");
				break;
			case ASAVEVAR:
				buf.append("ASAVEVAR ");
				break;
			case ACOPY:
				buf.append("ACOPY ");
				break;
			case ASWAP:
				buf.append("ASWAP ");
				break;
			case AEQL:
				buf.append("AEQL ");
				break;
			case ASIZE:
				buf.append("ASIZE ");
				break;
			case ATOSTR:
				buf.append("ATOSTR ");
				break;
			case AFROMSTR:
				buf.append("AFROMSTR ");
				break;
			case AHASKEY:
				buf.append("AHASKEY ");
				break;
			case AGETK:
				buf.append("AGETK ");
				break;
			case ASETK:
				buf.append("ASETK ");
				break;
			case AGETI:
				buf.append("AGETI ");
				break;
			case ASETI:
				buf.append("ASETI ");
				break;
			case ADELI:
				buf.append("ADELI ");
				break;
			case ADELK:
				buf.append("ADELK ");
				break;
			case AAPPEND:
				buf.append("AAPPEND ");
				break;
			case AINSERT:
				buf.append("AINSERT ");
				break;
			case AGETTYPEK:
				buf.append("AGETTYPEK ");
				break;
			case AGETTYPEI:
				buf.append("AGETTYPEI ");
				break;
			case WAITSTR:
				buf.append("WAITSTR ");
				break;
			case NOTIFYSTR:
				buf.append("NOTIFYSTR ");
				break;
			case AHASKEYI:
				buf.append("AHASKEYI ");
				break;
			case CALLREG:
				buf.append("CALLREG ");
				break;
			case STRMATCH:
				buf.append("STRMATCH ");
				break;
			case STRPOS:
				buf.append("STRPOS ");
				break;
			case STRCASE:
				buf.append("STRCASE ");
				break;
			case CALLNATIVEEX:
				buf.append("CALLNATIVEEX ");
				break;
			case OPENTHREADEX:
				buf.append("OPENTHREADEX ");
				break;
			default:
				// Unlisted opcodes print their numeric value instead of a name, so opCode 99 with
				// operand 7 gives "[**Unknown Command** - 99 7]". Opcode bytes of 128 or more are
				// negative as Java bytes and print with a minus sign.
				buf.append("**Unknown Command** - ").append(opCode).append(' ');
				break;
		}
		for (int j = 0; j < vars.length; j++)
		{
			// The separator goes only before the second and later operands, so there is no
			// trailing comma.
			if (j > 0)
			{
				buf.append(", ");
			}
			buf.append(vars[j]);
		}
		buf.append(']');

		return buf.toString();
	}
}
