/*
 * Interprets the instruction array of a parent MoProcess one instruction at a time, either on the
 * caller's thread through syncExec or on a new Java thread through asynExec and run. Each MoThread
 * owns a current register context (integer, string and array registers plus an instruction
 * pointer) and a stack of saved contexts used for calls and returns. The variable arrays, string
 * constants and SmartView page are taken from the parent, so every MoThread built on the same
 * process reads and writes the same variables. execute decodes one opcode and ORs any fault into
 * the upper bits of iStatus; errHandle then turns those bits into the low-byte run state that the
 * exec loop tests. Opcodes 43 and 81 pass a command name to nativeCall, which picks a handler by
 * prefix; arguments are passed as register indexes. When execution ends the thread detaches from
 * its parent and clear() drops its process, registers and stack.
 */
package fentario.android.script;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import fentario.android.IM.PrivateChat;
import fentario.android.IM.data.AddrBookFriendProxy;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.activity.SelectFriendActivity;
import fentario.android.agent.PrefetchHandler;
import fentario.android.asyntask.OpenNativeBrowserTask;
import fentario.android.asyntask.vm.FileDownloadExTask;
import fentario.android.asyntask.vm.FileDownloadTask;
import fentario.android.asyntask.vm.FileRunTask;
import fentario.android.asyntask.vm.FileSelectTask;
import fentario.android.asyntask.vm.FileUploadTask;
import fentario.android.asyntask.vm.PhoneGetInfoTask;
import fentario.android.asyntask.vm.SelectOneContact;
import fentario.android.asyntask.vm.UploadAudioTask;
import fentario.android.asyntask.vm.UploadImageTask;
import fentario.android.asyntask.vm.VMCallbackTask;
import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.command.CMDWrapper;
import fentario.android.command.CommandProxy;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.constant.Language;
import fentario.android.contact.BatchUploadTask;
import fentario.android.contact.ContactProxy;
import fentario.android.contact.MoContact;
import fentario.android.local.LoginPage;
import fentario.android.local.dialog.ConfirmWrapper;
import fentario.android.log.MoLog;
import fentario.android.media.MediaProxy;
import fentario.android.net.TCPHandler;
import fentario.android.photo.NewPhotoUploadTask;
import fentario.android.photo.PhotoProxy;
import fentario.android.photo.PhotoSaver;
import fentario.android.request.RequestProxy;
import fentario.android.smartview.SVItem;
import fentario.android.smartview.SVPage;
import fentario.android.smartview.items.MoImage;
import fentario.android.sms.SMSItem;
import fentario.android.sms.SMSProxy;
import fentario.android.sys.CellProxy;
import fentario.android.sys.GPSProxy2;
import fentario.android.sys.MetaData;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.PhoneProxy;
import fentario.android.sys.ServiceProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;
import fentario.android.transfer.TransferProxy;

/**
 * Implements Runnable so asynExec can hand the instance to a new Thread, whose run() calls exec.
 */
public class MoThread implements Runnable
{
	// --------------------------------------------------------------
	// Public variables
	// --------------------------------------------------------------
	public static final int		NULL_INSTRUCTION	= 0x00000100;	// thread was created without instruction.
	/**
	 * Error codes sit above the low byte (see ERROR_MASK), so repError can OR them into iStatus
	 * without touching the run state kept in the low byte.
	 */
	public static final int		NULL_PARENT_PROCESS	= 0x00001000;	// thread was created without parent process.
	/**
	 * execute reports this for every instruction when the page taken from the parent is null, and
	 * graphicCall and viewCall report it when they find no page.
	 */
	public static final int		NULL_SMARTVIEW_PAGE	= 0x00000f00;	// thread cannot find smartview object, which is required to perform graphic command.
	public static final int		NULL_STACK			= 0x00000200;	// thread has tried to return but there was neithor parent thread nor stack.
																	// thread has tried to jump but there was neithor parent thread nor stack.
	public static final int		NULL_STRING_POINTER	= 0x00000600;	// thread has tried to access a null string pointer
	public static final int		NULL_ARRAY_POINTER	= 0x00000700;	// thread has tried to access a null array pointer
	public static final int		ARRAY_DATA_TYPE_MISMATCH = 0x00000800;
	public static final int		ARRAY_EMPTY_KEY = 0xa00;	//array item key is null.
	public static final int		ARRAY_INDEX_ERROR = 0xb00;	//fail to access index
	public static final int		ARRAY_PARAM_ERROR = 0xc00;	//bad parameter for array function
	public static final int		ARRAY_PARSE_EXCEPTION = 0x00000900;
	/**
	 * Opcode 45 reports this after writing 0 to its target, and errHandle lets the thread keep
	 * running afterwards.
	 */
	public static final int		NUMBER_FORMAT_ERROR	= 0x00000500;		// a string could not be parsed as a number
	/**
	 * nativeCall reports this for any Exception a handler throws that has no more specific
	 * mapping; errHandle then stops the thread with ERROR_STOP.
	 */
	public static final int		UNKNOWN_ERROR		= 0x00000e00;	// unexpected error in a native call
	public static final int		UNKNOWN_INSTRUCTION	= 0x00000d00;	// unknown instruction
	public static final int		UNDERLYING_IO_ERROR	= 0x00002000;	// i/o exception occurs
	/**
	 * Reported by opcodes 7 and 8 when the divisor register holds 0; the target register is left
	 * unchanged.
	 */
	public static final int		ZERO_KILL			= 0x00000300;	// in case of divided by zero
	/**
	 * Reported when a handler throws DuplicateIdException.
	 */
	public static final int		DUPLICATE_HTMLID_ERROR = 0x00003000;
	/**
	 * util.randomInt reports this when its bound register holds zero or a negative number.
	 */
	public static final int		ILLEGAL_ARGUMENT_ERROR = 0x00004000;
	
	// --------------------------------------------------------------
	// Thread returning code for normal check
	// --------------------------------------------------------------
	public static final int		STATUS_MASK			= 0x000000ff;
	/**
	 * The complement of STATUS_MASK. ANDing iStatus with it keeps only the error bits, which is
	 * what errHandle switches on.
	 */
	public static final int		ERROR_MASK			= 0xffffff00;
	public static final int		NO_ERROR			= 0x00000000;
	public static final int		CALL_HANDLED		= 0x00000001;
	
	// --------------------------------------------------------------
	// Thread returning code for normal stop
	// --------------------------------------------------------------
	public static final int 	NORMAL_STOP			= 0x00000001;
	
	// --------------------------------------------------------------
	// Thread returning code for unexpected stop
	// --------------------------------------------------------------
	public static final int 	ERROR_STOP			= 0x00000002;
	
	/**
	 * The exec loop keeps going only while the low byte of iStatus equals this value.
	 */
	public static final int		RUNNING				= 0x00000003;
	
	/**
	 * stop() sets this directly, and errHandle sets it when the error bits equal SLEEP_INTERUPT.
	 */
	public static final int		INTERUPT_STOP		= 0x00000004;
	
	/**
	 * Unlike the status values next to it, this is an error code in the upper bits. Opcodes 40, 51
	 * and 74 report it when their sleep or wait is interrupted.
	 */
	public static final int 	SLEEP_INTERUPT 		= 0x00000400;	// thread was interrupted when sleeping.
	
	
	public static final int		IMAGE_FILE			= 1;
	public static final int		VIDEO_FILE			= 2;
	public static final int		AUDIO_FILE			= 4;
	/**
	 * Prefix for log output; the constructor appends the thread id to build selfTag.
	 */
	private static final String	LOG_TAG				= "[Moscript Thread]";

	// --------------------------------------------------------------
	// Default private members
	// --------------------------------------------------------------
	private static int	 		curId				= 1;
	/**
	 * Taken from the shared static counter curId in the constructor, so each instance gets a
	 * distinct id.
	 */
	private int		     		tId					= 0;
	/**
	 * Set in the constructor and nulled by stop() and clear(). Every handler reaches the process
	 * through it (for example parent.getPid()), so it must be non-null while instructions run.
	 */
	private MoProcess			parent				= null;			//Reference to parent process
	/**
	 * Current register file and instruction pointer. It is replaced as a whole by the pop and
	 * return opcodes, not updated in place.
	 */
	private MoContext			ctx					= new MoContext();
	/**
	 * Saved contexts. Opcodes 1, 41 and 77 push a copy of ctx; opcodes 2, 3 and 42 pop one back.
	 */
	private Stack<MoContext>	stack				= new Stack<MoContext>();
	/**
	 * Low byte: run state (RUNNING, NORMAL_STOP, ERROR_STOP, INTERUPT_STOP). Upper bits: the error
	 * codes reported by the current instruction.
	 */
	private int					iStatus				= 0;
	/**
	 * Same array object as the parent's, not a copy. That is why opcodes 21 and 22 lock on it.
	 */
	int[]						pIntVars			= null;
	String[]				pStrVars			= null;
	String[]				pStrConst			= null;
	MoArray[]				pArrays				= null;
	/**
	 * SmartView page from the parent. A null page makes execute refuse every instruction.
	 */
	SVPage						page				= null;
	/**
	 * Java thread created by asynExec. It stays null for syncExec, so stop() only interrupts
	 * asynchronous runs.
	 */
	private Thread my = null;
	
	private String selfTag = null;		//The log tag with a thread identifier
	
	/*
	 * Constructor
	 */
	public MoThread(MoProcess ref)
	{
		// curId++ is a read-modify-write, so it is done under the class lock. Without the lock,
		// two MoThreads constructed at the same time could receive the same id.
		synchronized (MoThread.class) { tId = (curId++); }
		parent = ref;
		// Registers this thread with the process. finish() undoes this with rmThread when
		// execution ends.
		parent.addThread(this);
		selfTag = LOG_TAG + " <" + tId + ">";
		// These four assignments copy references only. Loads and stores through them go straight
		// to the process's shared variables, seen by all of its threads.
		pIntVars = parent.pIntVars;
		pStrVars = parent.pStrVars;
		pStrConst = parent.pStrConst;
		pArrays = parent.pArrays;
		page = parent.page;
	}
	/**
	 * Get the thread ID.
	 * @return Thread ID.
	 */
	public final int getTid(){
		return tId;
	}
	
	/*
	 * Stop asyntask thread
	 */
	final void stop() {
		// Replaces the low byte with INTERUPT_STOP and keeps the error bits. The exec loop, which
		// continues only while the low byte is RUNNING, then sees a non-running state.
		iStatus &= (~STATUS_MASK);
		iStatus |= INTERUPT_STOP;
		parent = null;
		if(my != null)
		{
			// Wakes a thread blocked in Thread.sleep (opcodes 40 and 51) or Object.wait (opcode
			// 74). Those catch blocks report SLEEP_INTERUPT.
			my.interrupt();
		}
	}

	/*
	 * Private methods
	 */
	/*
	 * Update thread status according to the reported error.
	 */
	private final void errHandle() {
		// A NORMAL_STOP set by the instruction itself (opcode 0, user.login, or running past the
		// last instruction) is kept. Otherwise the low byte is rebuilt below from the error bits
		// alone.
		if (NORMAL_STOP == (iStatus & STATUS_MASK)) return;
		iStatus &= (~STATUS_MASK);
		// The previous line cleared only the low byte, so this switch sees exactly the error bits
		// the instruction reported. Codes ORed together in one instruction only match a case if
		// their sum equals that code.
		switch(iStatus&(~STATUS_MASK))
		{
		// No error reported: the thread carries on with the next instruction.
		case NO_ERROR:
			//no error, keep running
			iStatus |= RUNNING;
			break;
		// An empty slot in the instruction array ends the thread as a normal stop, not an error.
		case NULL_INSTRUCTION:
			iStatus |= NORMAL_STOP;
			break;
		// A pop or return with an empty stack is tolerated, and execution continues after that
		// instruction.
		case NULL_STACK:
			//the thread hits a return but the stack is empty.
			iStatus |= RUNNING;
			break;
		// Unknown opcodes and unknown native command names are skipped rather than fatal.
		case UNKNOWN_INSTRUCTION:
			iStatus |= RUNNING;
			break;
		case NUMBER_FORMAT_ERROR:
			iStatus |= RUNNING;
			break;
		// An interrupted sleep or wait, which stop() can cause, ends the thread with INTERUPT_STOP
		// and no popup.
		case SLEEP_INTERUPT:
			iStatus |= INTERUPT_STOP;
			break;
		// Every other code lands here and ends the thread with ERROR_STOP. This includes
		// ZERO_KILL, NULL_STRING_POINTER, the array errors, UNKNOWN_ERROR, ILLEGAL_ARGUMENT_ERROR
		// and NULL_SMARTVIEW_PAGE. The error bits stay in iStatus for dump().
		default:
			iStatus |= ERROR_STOP;

			// The parent's popupErr flag decides whether the translated error text is also shown
			// to the user as a long note.
			if (parent.popupErr) {
				String log = String.format(
						"script error: %s",
						toErrStr(iStatus & (~STATUS_MASK)) );
				CMDWrapper.showLongNote(log);
			}
			break;	
		}
		// Only ERROR_STOP writes the diagnostic dump. Normal stops and interrupt stops end
		// quietly.
		if( ERROR_STOP == (iStatus & STATUS_MASK))
		{
			dump();
		}
	}
	/**
	 * Maps the error bits to a message translated by TSLProxy.trans. Codes without a case, such as
	 * UNKNOWN_ERROR, NULL_SMARTVIEW_PAGE or ZERO_KILL combined with another bit, produce the
	 * "Unknown error" text.
	 */
	private final String toErrStr(int err)
	{
		String s;
		switch(err)
		{
		case NULL_STRING_POINTER:
			s = TSLProxy.trans("Null string pointer");
			break;
		case NULL_ARRAY_POINTER:
			s = TSLProxy.trans("Null array pointer");
			break;
		case ZERO_KILL:
			s = TSLProxy.trans("Zero kill");
			break;
		case NUMBER_FORMAT_ERROR:
			s = TSLProxy.trans("Number format error");
			break;
		case ARRAY_DATA_TYPE_MISMATCH:
			s = TSLProxy.trans("Array data type mismatch");
			break;
		case ARRAY_PARSE_EXCEPTION:
			s = TSLProxy.trans("Parse array error");
			break;
		case ARRAY_EMPTY_KEY:
			s = TSLProxy.trans("Empty key in array");
			break;
		case ARRAY_INDEX_ERROR:
			s = TSLProxy.trans("Out of index in array");
			break;
		case ARRAY_PARAM_ERROR:
			s = TSLProxy.trans("Array parameter error");
			break;
		case DUPLICATE_HTMLID_ERROR:
			s = TSLProxy.trans("Duplicate html id error");
			break;
		default:
			s = TSLProxy.trans("Unknown error");
			break;
		}
		return s;
	}
	/*
	 * Execution implementation
	 */
	private final int exec(int ip)
	{
		// Overwrites iStatus entirely, so error bits or a stop state left from before do not carry
		// into this run.
		iStatus = RUNNING;
		ctx.insPtr = ip;
		MoInstruct ins;
		int iRet = 0;

		try
		{
			// Each pass checks the process, runs one instruction at ctx.insPtr and classifies its
			// outcome. A jump changes ctx.insPtr, so the next pass fetches from the new address.
			while (RUNNING == (iStatus & STATUS_MASK))
			{
				// The process's stop flag is checked before every instruction, so stopping the
				// process ends this thread within one instruction. The result is then the initial
				// 0, not register 0.
				if (parent.stopped())
				{
					MoLog.i(selfTag, "parent process is stopped");
					finish();
					clear();
					return iRet;
				}
				else if (ctx.insPtr < parent.pIns.length)
				{
					// Indexes the process's shared instruction array. execute advances ctx.insPtr
					// itself, so there is no increment here.
					ins = parent.pIns[ctx.insPtr];
					execute(ins);
					// Converts whatever the instruction reported into a run state before the loop
					// condition is tested again.
					errHandle();
				}
				else
				{
					// Running off the end counts as a normal stop. For example, a 10-instruction
					// program whose last instruction is not opcode 0 ends when ctx.insPtr reaches
					// 10.
					iStatus &= (~STATUS_MASK);
					iStatus |= NORMAL_STOP;
				}
			}
		} catch (Throwable e)
		{
			// Anything thrown while running, such as an out-of-range register index or a
			// StringIndexOutOfBoundsException from opcode 48, ends the run with result 1 and skips
			// errHandle and dump.
			iRet = 1;
			MoLog.e(selfTag, "an execution is halted due to unexpected error", e);
			finish();
			clear();
			return iRet;
		}

		// Detaches from the parent before reading the result. finish checks that parent is
		// non-null.
		finish();

		// The script's result is integer register 0 of whichever context is current when the loop
		// stops. clear() wipes ctx, so the value is read first.
		iRet = ctx.vecRegInt[0];
		clear();
		return iRet;
	}
	
	/** Synchronized execution
	 * 
	 * @param ip starts from this instruction pointer
	 */
	final int syncExec(int ip)
	{
		// Runs on the caller's thread and returns only when the script stops, with exec's result:
		// register 0, or 1 after an unexpected throwable.
		return exec(ip);
	}
	/*
	 * Execution cleanup
	 */
	private final void clear()
	{
		// Releases everything the run held. After this, parent, stack and the shared arrays are
		// null, and a further exec would fail on the first parent or stack access.
		my = null;
		parent = null;
		
		pIntVars = null;
		pStrVars = null;
		pStrConst = null;
		pArrays = null;
		page = null;
		ctx.clear();
		// Saved contexts are cleared one by one before the stack itself is emptied and dropped.
		for (MoContext c : stack) c.clear();
		stack.clear();
		stack = null;
		selfTag = null;
	}

	/**
	 * Start an asynchronous execution from the first instruction.
	 */
	final void asynExec()
	{
		// Runs the script from instruction 0 on a new thread.
		asynExec(0);
	}
	
	/**
	 * Start an asynchronous execution.
	 * @param ip The starting instruction pointer
	 */
	final void asynExec(int ip)
	{
		// run() takes no arguments, so the start address is parked in ctx and read back by run().
		ctx.insPtr = ip;
		// A new Java thread is created on each call. Keeping it in my lets stop() interrupt it.
		my = new Thread(this);
		my.start();
	}
	/*
	 * Set parameters to this thread
	 */
	final void setParams(LinkedList<MoArgument> param)
	{
		// A null list leaves every register as the context already has it.
		if (param == null) return;
		// Each data type keeps its own counter, so arguments fill registers of their kind from 0
		// upwards in list order. For example, [string "a", int 5, string "b"] gives string
		// register 0 = "a", string register 1 = "b" and integer register 0 = 5.
		int iInt = 0, iStr = 0, iArray = 0;
		MoArgument arg;

		for (ListIterator<MoArgument> iter = param.listIterator(); iter
				.hasNext();) {
			arg = iter.next();
			// copy values to context
			switch (arg.dataType) {
			case 1:	// string
				ctx.vecRegStr[iStr++] = (String)arg.value;
				break;
			case 2:	// integer
				ctx.vecRegInt[iInt++] = ((Integer) arg.value).intValue();
				break;
			case 3:	// array
				ctx.vecRegArray[iArray++] = (MoArray)arg.value;
				break;
			}
		}
	}
	
	/*
	 * Interface implementation
	 */
	@Override
	public void run()
	{
		// Gives this background thread a Looper. Android code called by native commands that
		// builds a Handler on the current thread needs one, and Looper.prepare may be called only
		// once per thread; each asynExec uses a fresh thread.
		Looper.prepare();
		exec(ctx.insPtr);
	}

	/*
	 * Executor
	 */
	private void repError(int err)
	{
		// ORs rather than assigns, so two errors reported by the same instruction combine. execute
		// clears the error bits before each instruction, so they never leak into the next one.
		iStatus |= err;
	}

	private final void execute(MoInstruct opd)
	{
		// Keeps the run state and drops the previous instruction's error bits.
		iStatus &= STATUS_MASK;

		// All three checks run before the pointer is advanced. A null instruction or missing
		// process or page therefore leaves ctx.insPtr on the failing slot.
		if (opd == null)
		{
			repError(NULL_INSTRUCTION);
			return;
		}
		else if (parent == null)
		{
			repError(NULL_PARENT_PROCESS);
			return;
		}
		else if (page == null)
		{
			repError(NULL_SMARTVIEW_PAGE);
			return;
		} 
		
		// Advancing before the switch means jumps simply overwrite the pointer, and call opcodes
		// save the address of the following instruction. It is also why dump() reads the
		// instruction at insPtr - 1.
		ctx.insPtr++;
		switch (opd.opCode)
		{
		case 0:		// stop
			iStatus &= (~STATUS_MASK);
			iStatus |= NORMAL_STOP;
			break;
		// Saves a snapshot of the registers without changing control flow. A later opcode 2
		// restores it.
		case 1:		// push context
			{
				MoContext push = ctx.copy();
				stack.push(push);
			}
			break;
		// The current context is cleared before the stack is checked. With an empty stack it stays
		// cleared and only NULL_STACK is reported, which errHandle tolerates.
		case 2:		// pop context
			if (ctx != null)
				ctx.clear();
			if (stack.size() == 0)
			{
				repError(NULL_STACK);
				break;
			}
			ctx = stack.pop();
			break;
		// Restores the saved registers but continues at the current pointer, just after this
		// instruction, instead of the pointer held in the saved context.
		case 3:		// return, keeping the instruction pointer
			{
				if (stack.size() == 0)
				{
					repError(NULL_STACK);
					break;
				}
				MoContext pop = stack.pop();
				pop.insPtr = ctx.insPtr;
				ctx.clear();
				ctx = pop;
				break;
			}
		// Opcodes 4 to 13 all use vars[0] as the target register and vars[1] and vars[2] as source
		// registers. Results wrap on overflow as Java int arithmetic does.
		case 4:		// add
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]]
					+ ctx.vecRegInt[opd.vars[2]];
			break;
		case 5:		// sub
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]]
					- ctx.vecRegInt[opd.vars[2]];
			break;
		case 6:		// mul
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]]
					* ctx.vecRegInt[opd.vars[2]];
			break;
		// Division by zero reports ZERO_KILL and writes nothing, and errHandle then stops the
		// thread. Java truncates toward zero, so -7 / 2 gives -3 and -7 % 2 gives -1.
		case 7:		// div
			if (ctx.vecRegInt[opd.vars[2]] == 0)
			{
				repError(ZERO_KILL);
				break;
			}
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]]
					/ ctx.vecRegInt[opd.vars[2]];
			break;
		case 8:		// mod
			if (ctx.vecRegInt[opd.vars[2]] == 0)
			{
				repError(ZERO_KILL);
				break;
			}
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]]
					% ctx.vecRegInt[opd.vars[2]];
			break;
		// Java uses only the low 5 bits of the shift count, so shifting by 33 equals shifting by
		// 1. Opcode 10 uses >>, which copies the sign bit in from the left.
		case 9:		// shift left
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]] << ctx.vecRegInt[opd.vars[2]];
			break;
		case 10:	// shift right
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]] >> ctx.vecRegInt[opd.vars[2]];
			break;
		case 11:	// and
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]] & ctx.vecRegInt[opd.vars[2]];
			break;
		case 12:	// or
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]] | ctx.vecRegInt[opd.vars[2]];
			break;
		case 13:	// xor
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]] ^ ctx.vecRegInt[opd.vars[2]];
			break;
		case 14:	// bitwise not
			ctx.vecRegInt[opd.vars[0]] = ~ctx.vecRegInt[opd.vars[1]];
			break;
		// vars[1] is the literal value itself, not a register index. Opcode 53 does the same
		// thing.
		case 15:	// load immediate
			ctx.vecRegInt[opd.vars[0]] = opd.vars[1];
			break;
		// vars[1] indexes the process's shared string constant table.
		case 16:	// load string constant
			ctx.vecRegStr[opd.vars[0]] = pStrConst[opd.vars[1]];
			break;
		// Swaps without a temporary by adding and subtracting. With a = 3 and b = 5: a becomes 8,
		// b becomes 8 - 3... more exactly b becomes 8 - 5 = 3, then a becomes 8 - 3 = 5. Overflow
		// in the sum wraps and still restores both values exactly.
		case 17:	// swap integers
			ctx.vecRegInt[opd.vars[0]] += ctx.vecRegInt[opd.vars[1]];
			ctx.vecRegInt[opd.vars[1]] = ctx.vecRegInt[opd.vars[0]] - ctx.vecRegInt[opd.vars[1]];
			ctx.vecRegInt[opd.vars[0]] -= ctx.vecRegInt[opd.vars[1]];
			break;
		case 18:	// swap strings
			{
				String tmp = ctx.vecRegStr[opd.vars[0]];
				ctx.vecRegStr[opd.vars[0]] = ctx.vecRegStr[opd.vars[1]];
				ctx.vecRegStr[opd.vars[1]] = tmp;
				break;
			}
		case 19:	// move integer
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]];
			break;
		case 20:	// move string
			ctx.vecRegStr[opd.vars[0]] = ctx.vecRegStr[opd.vars[1]];
			break;
		// Opcodes 21 to 24 lock the shared variable array, because other threads of the same
		// process read and write it concurrently.
		case 21:	// load integer variable
			synchronized(pIntVars)
			{
				ctx.vecRegInt[opd.vars[0]] = pIntVars[opd.vars[1]];
			}
			break;
		case 22:	// store integer variable
			synchronized(pIntVars)
			{
				pIntVars[opd.vars[0]] = ctx.vecRegInt[opd.vars[1]];
			}
			break;
		case 23:	// load string variable
			synchronized(pStrVars)
			{
				ctx.vecRegStr[opd.vars[0]] = pStrVars[opd.vars[1]]; 
			}
			break;
		case 24:	// store string variable
			synchronized(pStrVars)
			{
				pStrVars[opd.vars[0]] = ctx.vecRegStr[opd.vars[1]];
			}
			break;
		// Opcodes 25 to 28 address a page item value through two string registers and move it to
		// or from a register.
		case 25:	// load item integer value
			ctx.vecRegInt[opd.vars[0]] = page.getItemIntValue(ctx.vecRegStr[opd.vars[1]], ctx.vecRegStr[opd.vars[2]]);
			break;
		case 26:	// store item integer value
			page.setItemIntValue(ctx.vecRegStr[opd.vars[0]], ctx.vecRegStr[opd.vars[1]], ctx.vecRegInt[opd.vars[2]]);
			break;
		// A missing item value becomes "", so later string opcodes do not meet a null from this
		// source.
		case 27:	// load item string value
			{
				String tmp = page.getItemStrValue(ctx.vecRegStr[opd.vars[1]], ctx.vecRegStr[opd.vars[2]]);
				ctx.vecRegStr[opd.vars[0]] = tmp == null ? "" : tmp;
				break;
			}
		case 28:	// store item string value
			page.setItemStrValue(ctx.vecRegStr[opd.vars[0]], ctx.vecRegStr[opd.vars[1]], ctx.vecRegStr[opd.vars[2]]);
			break;
		// Opcodes 29 to 32 are accepted and do nothing apart from the pointer advance.
		case 29:
		case 30:
		case 31:
		case 32:
			break; 
		// Conditional jumps compare two integer registers and set the pointer to the literal
		// target in vars[0]. If the test fails, the pointer already advanced at the top makes
		// execution fall through.
		case 33:						//0x21,instructPtr,reg1,reg2
			if (ctx.vecRegInt[opd.vars[1]] == ctx.vecRegInt[opd.vars[2]])
				ctx.insPtr = opd.vars[0];
			break; 
		case 34:
			if (ctx.vecRegInt[opd.vars[1]] != ctx.vecRegInt[opd.vars[2]])
				ctx.insPtr = opd.vars[0];
			break;
		case 35:
			if (ctx.vecRegInt[opd.vars[1]] < ctx.vecRegInt[opd.vars[2]])
				ctx.insPtr = opd.vars[0];
			break;
		case 36:
			if (ctx.vecRegInt[opd.vars[1]] <= ctx.vecRegInt[opd.vars[2]])
				ctx.insPtr = opd.vars[0];
			break;
		case 37:
			if (ctx.vecRegInt[opd.vars[1]] > ctx.vecRegInt[opd.vars[2]])
				ctx.insPtr = opd.vars[0];
			break;
		case 38:
			if (ctx.vecRegInt[opd.vars[1]] >= ctx.vecRegInt[opd.vars[2]])
				ctx.insPtr = opd.vars[0];
			break;
		// Unconditional jump to the literal address in vars[0].
		case 39:						//0x27,instructPtr,
			ctx.insPtr = opd.vars[0];
			break;
		// Sleeps for the number of milliseconds in the register. A negative value makes
		// Thread.sleep throw IllegalArgumentException, which ends the run through exec's catch.
		case 40:	// sleep
			try {
				Thread.sleep(ctx.vecRegInt[opd.vars[0]]);
			} catch (InterruptedException e) {
				// parent has been destroyed, this will stop the
				// thread properly, not use iStatus = ERROR_STOP
				repError(SLEEP_INTERUPT);
			}
			break;
		// Subroutine call. The pushed copy holds the already-advanced pointer as its return
		// address, then control jumps to vars[0].
		case 41:
			{
				MoContext push = ctx.copy();
				stack.push(push);
				ctx.insPtr = opd.vars[0];
			}
			break;
		// Return. Restores the caller's registers but carries register 0 of each kind back as the
		// result. For example, if the callee sets integer register 0 to 42, the caller sees 42
		// there while its other registers return to their saved values.
		case 42:
			if (stack.size() > 0)
			{
				MoContext pop = stack.pop();
				pop.vecRegInt[0] = ctx.vecRegInt[0];
				pop.vecRegStr[0] = ctx.vecRegStr[0];
				pop.vecRegArray[0] = ctx.vecRegArray[0];
				ctx.clear();
				ctx = pop;
				break;
			}
			// A return with no caller is tolerated (NULL_STACK), and execution continues after it.
			repError(NULL_STACK);
			break;
		// Native call with no array argument; array base index 0 is passed.
		case 43:
			nativeCall(opd.vars[0],opd.vars[1],
				opd.vars[2],0);
			break;
		// Writes the decimal text of an integer register into a string register.
		case 44:						//0x2C,strReg,intReg
			ctx.vecRegStr[opd.vars[0]] = Integer.toString(ctx.vecRegInt[opd.vars[1]]);
			break;
		// Parsing failures, including a null string, throw NumberFormatException. The target then
		// gets 0 and NUMBER_FORMAT_ERROR is reported, which errHandle does not treat as fatal; for
		// example "12a" yields 0.
		case 45:						//0x2D,intReg,strReg
			try {
				ctx.vecRegInt[opd.vars[0]] = Integer.parseInt(ctx.vecRegStr[opd.vars[1]]);
			} catch (NumberFormatException e) {
				ctx.vecRegInt[opd.vars[0]] = 0;
				repError(NUMBER_FORMAT_ERROR);
			}
			break;
		// String length. A null string gives 0 and NULL_STRING_POINTER, which stops the thread.
		case 46:						//0x2e,intReg,strReg
			if (ctx.vecRegStr[opd.vars[1]] == null) {
				repError(NULL_STRING_POINTER);
				ctx.vecRegInt[opd.vars[0]] = 0;
			} else
				ctx.vecRegInt[opd.vars[0]] = ctx.vecRegStr[opd.vars[1]]
						.length();
			break;
		// The compareTo result is reduced to -1, 0 or 1. "apple" against "banana" gives a negative
		// difference, so -1 is stored.
		case 47:						//0x2f,intReg,strReg1,strReg2
			if (ctx.vecRegStr[opd.vars[1]] != null
					&& ctx.vecRegStr[opd.vars[2]] != null) {
				ctx.vecRegInt[opd.vars[0]] = ctx.vecRegStr[opd.vars[1]]
						.compareTo(ctx.vecRegStr[opd.vars[2]]);
			} else {
				repError(NULL_STRING_POINTER);
				ctx.vecRegInt[opd.vars[0]] = 0;
			}

			if (ctx.vecRegInt[opd.vars[0]] > 0) {
				ctx.vecRegInt[opd.vars[0]] = 1;
			} else if (ctx.vecRegInt[opd.vars[0]] < 0) {
				ctx.vecRegInt[opd.vars[0]] = -1;
			}
			break;
		// Substring from start index vars[2] with length vars[3]. A length of 0 or less takes the
		// rest of the string: "abcdefg" with start 2 and length 3 gives "cde", and with length 0
		// gives "cdefg".
		case 48:						//0x30,strReg1,strReg2,intReg,intReg
			{
				if (ctx.vecRegStr[opd.vars[1]] == null) {
					repError(NULL_STRING_POINTER);
					ctx.vecRegStr[opd.vars[0]] = "";
					break;
				}

				//if begin is gt end, an exception will occur 
				int st = ctx.vecRegInt[opd.vars[2]];
				// An out-of-range start or end throws StringIndexOutOfBoundsException. It is not
				// caught here, so exec's catch ends the run with 1.
				int len = ctx.vecRegInt[opd.vars[3]];
				if (len <= 0) {
					ctx.vecRegStr[opd.vars[0]] = ctx.vecRegStr[opd.vars[1]]
							.substring(st);
				} else {
					//if (begin + len) is gt str.length(),an exception will occur.
					ctx.vecRegStr[opd.vars[0]] = ctx.vecRegStr[opd.vars[1]]
							.substring(st, st + len);
				}
				break;
	    	}
		// Concatenation. If either source is null, the target gets "" and the thread stops on
		// NULL_STRING_POINTER.
		case 49:						//0x31,strReg,strReg,strReg
			if (ctx.vecRegStr[opd.vars[1]] != null
					&& ctx.vecRegStr[opd.vars[2]] != null) {
				ctx.vecRegStr[opd.vars[0]] = ctx.vecRegStr[opd.vars[1]]
						.concat(ctx.vecRegStr[opd.vars[2]]);
			} else {
				repError(NULL_STRING_POINTER);
				ctx.vecRegStr[opd.vars[0]] = "";
			}
			break;
		// String.replace with string arguments replaces every literal occurrence, with no regular
		// expressions: "a.b.c" with "." and "-" gives "a-b-c".
		case 50:						//0x32,strReg,strReg,strReg,strReg
			if (ctx.vecRegStr[opd.vars[1]] != null
					&& ctx.vecRegStr[opd.vars[2]] != null
					&& ctx.vecRegStr[opd.vars[3]] != null) {
				ctx.vecRegStr[opd.vars[0]] = ctx.vecRegStr[opd.vars[1]]
						.replace(ctx.vecRegStr[opd.vars[2]],
								ctx.vecRegStr[opd.vars[3]]);
			} else {
				repError(NULL_STRING_POINTER);
				ctx.vecRegStr[opd.vars[0]] = "";
			}
			break;
		// Behaves exactly like opcode 40.
		case 51:						//0x33,intReg thread re-sleep
			try {
				Thread.sleep(ctx.vecRegInt[opd.vars[0]]);
			} catch (InterruptedException e) {
				// parent has been destroyed, this will stop the
				// thread properly, not use iStatus = ERROR_STOP
				repError(SLEEP_INTERUPT);
			}
			break;
		// Starts a sibling thread on the same process at address vars[0] with a fresh context.
		// This thread continues at once without waiting for it.
		case 52:					//0x34,instructPtr
			{
				MoThread thd = new MoThread(parent);
				thd.asynExec(opd.vars[0]);
				break;
			}
		case 53:					//0x35,intReg,Immediate data	
			ctx.vecRegInt[opd.vars[0]] = opd.vars[1];
			break;
		// The one-argument URLEncoder.encode uses the platform default charset and turns a space
		// into "+".
		case 54:	//0x36,strReg,strReg
			if(ctx.vecRegStr[opd.vars[1]]==null){
				repError(NULL_STRING_POINTER);
				ctx.vecRegStr[opd.vars[0]] = "";
			}
			else
			  ctx.vecRegStr[opd.vars[0]] = URLEncoder.encode(ctx.vecRegStr[opd.vars[1]]);
			break;
		// Copies the array reference from the shared array variables. Changes made through the
		// register are therefore visible to every thread using that variable.
		case 55:		//0x37,arrReg,varArray
			synchronized(pArrays)
			{
				ctx.vecRegArray[opd.vars[0]] = pArrays[opd.vars[1]];
			}
			break;
		case 56:		// store array variable
			synchronized(pArrays)
			{
				pArrays[opd.vars[0]] = ctx.vecRegArray[opd.vars[1]];
			}
			break;
		case 57:		//0x39,arrReg,arrReg
			// Moves the reference, so both registers then point at the same array.
			ctx.vecRegArray[opd.vars[0]] = ctx.vecRegArray[opd.vars[1]];
			break;
		case 58:		// swap arrays
			{
				MoArray p = ctx.vecRegArray[opd.vars[0]];
				ctx.vecRegArray[opd.vars[0]] = ctx.vecRegArray[opd.vars[1]];
				ctx.vecRegArray[opd.vars[1]] = p;
				break;
			}
		// Compares identity, not contents. Two separately parsed arrays with equal items give 0.
		case 59:	//0x3b,intReg,arrReg,arrReg
			ctx.vecRegInt[opd.vars[0]] = (ctx.vecRegArray[opd.vars[1]] == ctx.vecRegArray[opd.vars[2]])?1:0;
			break;
		// Item count. A null array gives 0 and NULL_ARRAY_POINTER.
		case 60:			//0x3c,intReg,arrReg
			if(ctx.vecRegArray[opd.vars[1]]==null)
			{
				repError(NULL_ARRAY_POINTER);
				ctx.vecRegInt[opd.vars[0]] = 0;
				break;
			}
			ctx.vecRegInt[opd.vars[0]] = ctx.vecRegArray[opd.vars[1]].getSize();
			break;
		// Serialises the array to text. An ArrayDTMismatch from toStr gives "" and reports
		// ARRAY_DATA_TYPE_MISMATCH.
		case 61:		//0x3d,strReg,arrReg
			if(ctx.vecRegArray[opd.vars[1]]==null)
			{
				repError(NULL_ARRAY_POINTER);
				ctx.vecRegStr[opd.vars[0]] = "";
			}
			else
			{
				try{
					ctx.vecRegStr[opd.vars[0]] = ctx.vecRegArray[opd.vars[1]].toStr();
				}
				catch(ArrayDTMismatch e)
				{
					repError(ARRAY_DATA_TYPE_MISMATCH);
					ctx.vecRegStr[opd.vars[0]] = "";
				}
			}
			break;
		// Parses a string into a new MoArray. The register is only replaced by the array after a
		// successful parse; on failure it is set to null.
		case 62:		//0x3e,arrReg,strReg
			if(ctx.vecRegStr[opd.vars[1]]==null)
			{
				repError(NULL_STRING_POINTER);
				ctx.vecRegArray[opd.vars[0]] = null;
			}
			else
			{
				MoArray array = new MoArray();
				try {
					array.parse(ctx.vecRegStr[opd.vars[1]]);
					ctx.vecRegArray[opd.vars[0]] = array;
				} catch (ParseException e) {
					repError(ARRAY_PARSE_EXCEPTION);
					ctx.vecRegArray[opd.vars[0]] = null;
				}
			}
			break;
		// Stores 1 when the array has the key in the string register, otherwise 0.
		case 63: 		//0x3f,intReg,arrReg,strReg
			if(ctx.vecRegArray[opd.vars[1]]==null)
			{
				repError(NULL_ARRAY_POINTER);
				ctx.vecRegInt[opd.vars[0]] = 0;
				break;
			}
			if(ctx.vecRegStr[opd.vars[2]]==null)
			{
				repError(NULL_STRING_POINTER);
				ctx.vecRegInt[opd.vars[0]] = 0;
				break;
			}
			ctx.vecRegInt[opd.vars[0]] = (ctx.vecRegArray[opd.vars[1]].hasKey(ctx.vecRegStr[opd.vars[2]]))?1:0;
			break;
		// Lookup by key. The target kind comes from the first non-negative of vars[0..2] (string,
		// integer, array); if all are negative, integer register 0 is used. For example, vars =
		// {-1, 5, -1, 2, 3} reads the key held in string register 3 from array register 2 into
		// integer register 5.
		case 64:  	//0x40,(strReg),(intReg),(arrReg),arrReg,keyStrReg
			{			
				// item type: 1 string, 2 integer, 3 array
				byte type = 2;
				int val = 0;
				if(opd.vars[0]>=0)
				{
					type = 1;
					val = opd.vars[0];
				}
				else if(opd.vars[1]>=0)
				{	
					type = 2;
					val = opd.vars[1];
				}
				else if(opd.vars[2]>=0)
				{
					type = 3;
					val = opd.vars[2];
				}
				//anyway,set each of return value to default.
				switch(type)
				{
				case 1:
					ctx.vecRegStr[val] = "";break;
				case 2:
					ctx.vecRegInt[val] = 0;break;
				case 3:
					ctx.vecRegArray[val] = null;break;
				default:break;
				}
				if(ctx.vecRegArray[opd.vars[3]]==null)
				{
					repError(NULL_ARRAY_POINTER);
					break;
				}
				if(ctx.vecRegStr[opd.vars[4]]==null)
				{
					repError(NULL_STRING_POINTER);
					break;
				}
					
				MoArrayItem i = ctx.vecRegArray[opd.vars[3]].getItem(ctx.vecRegStr[opd.vars[4]]);
				// A key that is not present is reported as ARRAY_EMPTY_KEY, which stops the
				// thread.
				if(i==null)
				{
					repError(ARRAY_EMPTY_KEY);
					break;
				}
		
				switch(type)
				{
				case 1:
					try{
						ctx.vecRegStr[val] = i.getString();
					}catch(ArrayDTMismatch e)
					{
						repError(ARRAY_DATA_TYPE_MISMATCH);
					}
					break;
				case 2:
					try{
						ctx.vecRegInt[val] = i.getInt();
					}catch(ArrayDTMismatch e)
					{
						repError(ARRAY_DATA_TYPE_MISMATCH);
					}
					break;
				case 3:
					try {
						ctx.vecRegArray[val] = i.getArray();
					} catch (ArrayDTMismatch e) {
						repError(ARRAY_DATA_TYPE_MISMATCH);
					}
					break;
				default:
					break;
				}
				break;
			}
		// Stores a value under a key. The value register comes from the first non-negative of
		// vars[2..4], with integer register 0 used if all are negative. An existing key is handed
		// to setKeyValue.
		case 65:	//0x41,arrReg, strReg, reg(str/int/array),
									//reg(str/int/array)
			{
				byte type = 2;
				int val = 0;
				if(opd.vars[2]>=0)
				{
					type = 1;
					val = opd.vars[2];
				}
				else if(opd.vars[3]>=0)
				{	
					type = 2;
					val = opd.vars[3];
				}
				else if(opd.vars[4]>=0)
				{
					type = 3;
					val = opd.vars[4];
				}

				if(ctx.vecRegArray[opd.vars[0]]==null)
				{
					repError(NULL_ARRAY_POINTER);
					break;
				}
				if(ctx.vecRegStr[opd.vars[1]]==null)
				{
					repError(NULL_STRING_POINTER);
					break;
				}
				
				switch(type)
				{
				case 2:
					ctx.vecRegArray[opd.vars[0]].setKeyValue(ctx.vecRegStr[opd.vars[1]], ctx.vecRegInt[val]);
					break;
				case 1:
					ctx.vecRegArray[opd.vars[0]].setKeyValue(ctx.vecRegStr[opd.vars[1]], ctx.vecRegStr[val]);
					break;
				case 3:
					ctx.vecRegArray[opd.vars[0]].setKeyValue(ctx.vecRegStr[opd.vars[1]], ctx.vecRegArray[val]);
					break;
				default:
					break;				
				}
			break;
			}
		// Reads the item at the index in integer register vars[5]. If vars[3] is non-negative, the
		// item's key goes there, and the value goes into the first non-negative of vars[0..2].
		case 66: 		//0x42,(strReg),(intReg),(arrReg),(keyStrReg),arrReg,intReg
			{
				if(ctx.vecRegArray[opd.vars[4]]==null)
				{
					repError(NULL_ARRAY_POINTER);
					break;
				}
				MoArrayItem item = ctx.vecRegArray[opd.vars[4]].getItem(ctx.vecRegInt[opd.vars[5]]);
				if(item==null)
				{
					repError(ARRAY_INDEX_ERROR);
					break;
				}
				
				// An item stored without a key leaves null in the key register and reports
				// ARRAY_EMPTY_KEY, which stops the thread.
				if(opd.vars[3]>=0)
				{
					ctx.vecRegStr[opd.vars[3]] = item.getKey();
					if(ctx.vecRegStr[opd.vars[3]]==null)
					  {
						  repError(ARRAY_EMPTY_KEY);
					  }
				}
					
				try{
					   if(opd.vars[0]>=0)
					   {
						   ctx.vecRegStr[opd.vars[0]] = "";
						   ctx.vecRegStr[opd.vars[0]] = item.getString();
					   }
					   else if(opd.vars[1]>=0)
					   {
						   ctx.vecRegInt[opd.vars[1]] = 0;
						   ctx.vecRegInt[opd.vars[1]] = item.getInt();
					   }
					   else if(opd.vars[2]>=0)
					   {
						   ctx.vecRegArray[opd.vars[2]] = null;
						   ctx.vecRegArray[opd.vars[2]] = item.getArray();
					   }
				}catch(ArrayDTMismatch e)
				{
					repError(ARRAY_DATA_TYPE_MISMATCH);
				}
			break;
		}
		// Overwrites the value of an existing item at an index; the value register is chosen as in
		// opcode 65. A missing item reports ARRAY_INDEX_ERROR.
		case 67:		//0x43, arrReg, intReg, (strReg/intReg/arrReg)
		    {
		    	byte type = 2;
		    	int val = 0;
				if(opd.vars[2]>=0)
				{
					type = 1;
					val = opd.vars[2];
				}
				else if(opd.vars[3]>=0)
				{	
					type = 2;
					val = opd.vars[3];
				}
				else if(opd.vars[4]>=0)
				{
					type = 3;
					val = opd.vars[4];
				}
				    		
		    	if(ctx.vecRegArray[opd.vars[0]]==null)
		    	{
		    		repError(NULL_ARRAY_POINTER);
		    		break;
		    	}
		    	MoArrayItem item = ctx.vecRegArray[opd.vars[0]].getItem(ctx.vecRegInt[opd.vars[1]]);
		    	if(item==null)
		    	{
		    		repError(ARRAY_INDEX_ERROR);
		    		break;
		    	}
		    	
		    	switch(type)
		    	{
		    	   case 2:
		    		   item.setInt(ctx.vecRegInt[val]);
		    		break;
		    	   case 1:
		    		   if(ctx.vecRegStr[val]==null)
		    		   {
		    			   repError(NULL_STRING_POINTER);
		    			   break;
		    		   }
		    		   item.setString(ctx.vecRegStr[val]);
		    		break;
		    	   case 3:
		    		   if(ctx.vecRegArray[val]==null)
		    		   {
		    			   repError(NULL_ARRAY_POINTER);
		    			   break;
		    		   }
		    		   item.setArray(ctx.vecRegArray[val]);
		    		   break;
		    	}
		    	break;
		   }
		// Removes the item at the index held in integer register vars[1].
		case 68: //0x44,arrayReg,intReg
		   {
			   if(ctx.vecRegArray[opd.vars[0]]==null)
			   {
				   repError(NULL_ARRAY_POINTER);
				   break;
			   }
			   ctx.vecRegArray[opd.vars[0]].rmByIndex(ctx.vecRegInt[opd.vars[1]]);
			   break;
		   }
		// Removes the item whose key is in string register vars[1].
		case 69:  // 0x45,arrayReg,strReg
			{
				 if(ctx.vecRegArray[opd.vars[0]]==null)
				 {
					 repError(NULL_ARRAY_POINTER);
					 break;
				 }
				 if(ctx.vecRegStr[opd.vars[1]]==null)
				 {
					 repError(NULL_STRING_POINTER);
					 break;
				 }
				 ctx.vecRegArray[opd.vars[0]].rmByKey(ctx.vecRegStr[opd.vars[1]]);
				 break;
			}
		// Appends one keyless item. Only the first non-negative of vars[1..3] (string, integer,
		// array) is used.
		case 70:	//0x46,arrReg,(strReg),(intReg),(arrReg)
		   {
			   if(ctx.vecRegArray[opd.vars[0]]==null)
			   {
				   repError(NULL_ARRAY_POINTER);
				   break;
			   }
			   if(opd.vars[1]>=0)//trying to add item into array
			   {
				   if(ctx.vecRegStr[opd.vars[1]]==null)
				   {
					   repError(NULL_STRING_POINTER);
					   break;
				   }
				   ctx.vecRegArray[opd.vars[0]].setKeyValue(null, ctx.vecRegStr[opd.vars[1]]);
				   break;
			   }
			   
			   if(opd.vars[2]>=0)
			   {
				   ctx.vecRegArray[opd.vars[0]].setKeyValue(null, ctx.vecRegInt[opd.vars[2]]);
				   break;
			   }
			   
			   if(opd.vars[3]>=0)
			   {
				   if(ctx.vecRegArray[opd.vars[3]]==null)
				   {
					   repError(NULL_ARRAY_POINTER);
					   break;
				   }
				   ctx.vecRegArray[opd.vars[0]].setKeyValue(null, ctx.vecRegArray[opd.vars[3]]);
			   }
			   break;
		   }
		// Inserts a new keyless item at the index in integer register vars[1], taking the value
		// from the first non-negative of vars[2..4].
		case 71:	//0x47,array,int,(strReg),(intReg),(arrReg)
			if(ctx.vecRegArray[opd.vars[0]]==null)
			{
				repError(NULL_ARRAY_POINTER);
				break;
			}
			MoArrayItem item = new MoArrayItem();
			if(opd.vars[2]>=0)
			{
				if(ctx.vecRegStr[opd.vars[2]]==null)
				{
					repError(NULL_STRING_POINTER);
					break;
				}
				item.setString(ctx.vecRegStr[opd.vars[2]]);
				ctx.vecRegArray[opd.vars[0]].addItem(ctx.vecRegInt[opd.vars[1]], item);
				break;
			}
			
			if(opd.vars[3]>=0)
			{ 
				item.setInt(ctx.vecRegInt[opd.vars[3]]);
				ctx.vecRegArray[opd.vars[0]].addItem(ctx.vecRegInt[opd.vars[1]], item);
				break;
			}
			
			if(opd.vars[4]>=0)
			{
				if(ctx.vecRegArray[opd.vars[4]]==null)
				{
					repError(NULL_ARRAY_POINTER);
					break;
				}
				item.setArray(ctx.vecRegArray[opd.vars[4]]);
				ctx.vecRegArray[opd.vars[0]].addItem(ctx.vecRegInt[opd.vars[1]], item);
			}
			break;
		// Type code of the item under a key: 1 string, 2 integer, 3 array. A missing key gives 0
		// and no error.
		case 72: //0x48,intReg,arrayReg,strReg
		{
			ctx.vecRegInt[opd.vars[0]] = 0; 
			if(ctx.vecRegArray[opd.vars[1]]==null)
			{
				repError(NULL_ARRAY_POINTER);
				break;
			}
			if(ctx.vecRegStr[opd.vars[2]]==null)
			{
				repError(NULL_STRING_POINTER);
				break;
			}
			MoArrayItem i = ctx.vecRegArray[opd.vars[1]].getItem(ctx.vecRegStr[opd.vars[2]]);
			if(i!=null)
				ctx.vecRegInt[opd.vars[0]] = i.getType();
			break;
		}
		// Same as opcode 72, but the item is found by index.
		case 73: //0x49,intReg,arrayReg,intReg
		{
			ctx.vecRegInt[opd.vars[0]] = 0;
			if(ctx.vecRegArray[opd.vars[1]]==null)
			{
				repError(NULL_ARRAY_POINTER);
				break;
			}
			MoArrayItem i = ctx.vecRegArray[opd.vars[1]].getItem(ctx.vecRegInt[opd.vars[2]]);
			if(i!=null)
				ctx.vecRegInt[opd.vars[0]] = i.getType();
			break;
		}
		// The parent maps the name to a shared lock object, and the thread waits on it for at most
		// the milliseconds in vars[0]. Object.wait(0) waits until notified, and a negative timeout
		// throws IllegalArgumentException into exec's catch.
		case 74:		//0x4a,intReg,strReg
			{
				if(ctx.vecRegStr[opd.vars[1]]==null)
				{
					repError(NULL_STRING_POINTER);
					break;
				}
				try
				{
					String key = parent.getWaitObj(ctx.vecRegStr[opd.vars[1]]);
					synchronized(key)
					{
						key.wait(ctx.vecRegInt[opd.vars[0]]);
					}
				}catch(InterruptedException e)
				{
					repError(SLEEP_INTERUPT);
				}
				break;
				
			}
		// Wakes threads waiting on the named object through the parent, which pairs with opcode
		// 74.
		case 75:	// notify waiting threads
			if(ctx.vecRegStr[opd.vars[0]]==null)
			{
			   repError(NULL_STRING_POINTER);
			   break;
			}
			parent.noteWaitObj(ctx.vecRegStr[opd.vars[0]]);
			break;
		// Stores 1 only when an item exists at the index and has a key, otherwise 0.
		case 76:	// check whether an item with a key exists at an index
			 {
					ctx.vecRegInt[opd.vars[0]] = 0;
					if (ctx.vecRegArray[opd.vars[1]] == null) {
						repError(NULL_ARRAY_POINTER);
						break;
					}
					MoArrayItem i = ctx.vecRegArray[opd.vars[1]].getItem(ctx.vecRegInt[opd.vars[2]]);
					if (i != null) {
						if (i.getKey() != null)
							ctx.vecRegInt[opd.vars[0]] = 1;
					}
				}
			 break;
		// Call through a register: like opcode 41, but the target address is read from an integer
		// register.
		case 77:	//0x4d,intReg
			 {
				 MoContext push = ctx.copy();
				 stack.push(push);
				 ctx.insPtr = ctx.vecRegInt[opd.vars[0]];
			 }
			 break;
		// Region equality. ignoreCase comes from vars[3], the offsets from vars[4] and vars[5],
		// the length from vars[6]. "HelloWorld" at offset 5 against "world" at offset 0 with
		// length 5 and ignoreCase 1 gives 1; a region running past either string gives 0.
		case 78:	//0x4e,regInt,regStr,regStr,regInt
			{
				String str1 = ctx.vecRegStr[opd.vars[1]];
				String str2 = ctx.vecRegStr[opd.vars[2]];
				boolean ignoreCase = (ctx.vecRegInt[opd.vars[3]] > 0)?true:false;
				if(str1==null||str2==null)
				{
					repError(NULL_STRING_POINTER);
					ctx.vecRegInt[opd.vars[0]] = 0;
					break;
				}
				
				int len1 = str1.length();
				int len2 = str2.length();
				int off1 = ctx.vecRegInt[opd.vars[4]];
				int off2 = ctx.vecRegInt[opd.vars[5]];
				int len = ctx.vecRegInt[opd.vars[6]];
				if((len>len1)||(len>len2)||(off1+len>len1)||(off2+len>len2))
				{
					ctx.vecRegInt[opd.vars[0]] = 0;
					break;
				}
				
				int result;
				if(ignoreCase)
				{
					result = str1.substring(off1,off1+len).compareToIgnoreCase(str2.substring(off2,off2+len));
				}
				else{
					result = str1.substring(off1,off1+len).compareTo(str2.substring(off2,off2+len));
				}
				ctx.vecRegInt[opd.vars[0]] = (result == 0)?1:0;
				break;
			}
		// indexOf starting at the position in vars[3]. Case-insensitive search lowercases both
		// strings first. The result is -1 when nothing is found or either string is null.
		case 79:	//0x4f,regInt,regStr,regStr,regInt,regInt
			{
				String str1 = ctx.vecRegStr[opd.vars[1]];
				String str2 = ctx.vecRegStr[opd.vars[2]];
				boolean ignoreCase = (ctx.vecRegInt[opd.vars[4]]>0)?true:false;
				if(str1==null||str2==null)
				{
					repError(NULL_STRING_POINTER);
					ctx.vecRegInt[opd.vars[0]] = -1;
					break;
				}
				int begin = ctx.vecRegInt[opd.vars[3]];
				if(ignoreCase)
				{
					String tmp1 = str1.toLowerCase();
					String tmp2 = str2.toLowerCase();
					ctx.vecRegInt[opd.vars[0]] = tmp1.indexOf(tmp2, begin);
				}
				else{
					ctx.vecRegInt[opd.vars[0]] = str1.indexOf(str2, begin);
				}
				break;
			}
		// vars[2] selects the format: 1 gives upper case, 2 gives lower case, any other value
		// copies the string unchanged.
		case 80:	//0x50,strReg,strReg,intReg
			{
				String str = ctx.vecRegStr[opd.vars[1]];
				if(str==null)
				{
					repError(NULL_STRING_POINTER);
					ctx.vecRegStr[opd.vars[0]]="";
					break;
				}
				int format = ctx.vecRegInt[opd.vars[2]];
				switch(format)
				{
				case 1://upper case
					ctx.vecRegStr[opd.vars[0]] = str.toUpperCase();
					break;
				case 2://lower case
					ctx.vecRegStr[opd.vars[0]] = str.toLowerCase();
					break;
				default:
					ctx.vecRegStr[opd.vars[0]] = str;
					break;
				}
				break;
			}
		// Same as opcode 43, plus a base index for array arguments.
		case 81:	// native call with array parameter
			nativeCall(opd.vars[0],opd.vars[1],opd.vars[2],opd.vars[3]);
			break;
		// Starts a sibling thread at vars[0] whose string register 0 holds this thread's string
		// register vars[1], through setParams.
		case 82:	//0x52,instructPtr,strReg
			MoThread thd = new MoThread(parent);
			LinkedList<MoArgument> params = new LinkedList<MoArgument>();
			params.add(new MoArgument((byte) 1, ctx.vecRegStr[opd.vars[1]]));
			thd.setParams(params);
			thd.asynExec(opd.vars[0]);
			break;		
		// An unknown opcode reports UNKNOWN_INSTRUCTION, which errHandle skips.
		default:
			repError(UNKNOWN_INSTRUCTION);
			break;
		}
	}

	/**
	 * The command name is read from string register regStr. The other three values are base
	 * register indexes, and handlers read consecutive registers from them (for example intParam,
	 * intParam + 1, ...). Handlers return results in register 0 of the matching kind.
	 */
	private final void nativeCall(int regStr,int intParam,int strParam,int arrParam)
	{
		String cmd = ctx.vecRegStr[regStr];
		if (cmd == null)
		{
			repError(NULL_STRING_POINTER);
			return;
		}
		
		try{
			// Chooses the handler by prefix; the rest of the name is matched inside each handler
			// without regard to case. "history" has no dot, so any name beginning with it goes to
			// historyCall.
			if (cmd.startsWith("chat."))
			{
				chatCall(cmd,intParam,strParam, arrParam);
			}else if (cmd.startsWith("graphics."))
			{
				graphicCall(cmd,intParam,strParam);
			} else if (cmd.startsWith("user."))
			{
				userCall(cmd,intParam,strParam);
			} else if (cmd.startsWith("photo."))
			{
				photoCall(cmd,intParam,strParam);
			} else if (cmd.startsWith("util."))
			{
				utilCall(cmd,intParam,strParam,arrParam);
			} else if (cmd.startsWith("view."))
			{
				viewCall(cmd,intParam,strParam,arrParam);
			} else if (cmd.startsWith("db."))
			{
				dbCall(cmd,intParam,strParam);
			}else if (cmd.startsWith("phone."))
			{
				phoneCall(cmd,intParam,strParam,arrParam);
			}else if (cmd.startsWith("file."))
			{
				fileCall(cmd,intParam,strParam);			
			}else if (cmd.startsWith("contact."))
			{
				contactCall(cmd,intParam,strParam,arrParam);			
			}else if (cmd.startsWith("time."))
			{
				timeCall(cmd,intParam,strParam);
			}else if (cmd.startsWith("friend."))
			{
				friendCall(cmd,intParam,strParam,arrParam);
			}else if (cmd.startsWith("browser."))
			{
				browserCall(cmd,intParam,strParam);
			}else if(cmd.startsWith("history"))
			{
				historyCall(cmd,intParam,strParam);
			}
			else
				repError(UNKNOWN_INSTRUCTION);
		}	catch(StringNullException e){
			repError(NULL_STRING_POINTER);
		} catch (ParseException e) {
			repError(ARRAY_PARSE_EXCEPTION);
		} catch(ArrayDTMismatch e) {
			repError(ARRAY_DATA_TYPE_MISMATCH);
		} catch(DuplicateIdException e){
			repError(DUPLICATE_HTMLID_ERROR);
			MoLog.e(selfTag,e.Msg,e);
		} catch(Exception e){
			repError(UNKNOWN_ERROR);
			MoLog.e(selfTag,"Unexpected error in performing native call",e);
		}
	}
	
	/**
	 * Handles user.login and ignores any other user.* name. On both of its paths the script thread
	 * stops with NORMAL_STOP.
	 */
	private final void userCall(String cmd,int intParam,int strParam)
	{
		if (cmd.equalsIgnoreCase("user.login"))
		{
			// If the TCP connection is already online, the thread returns 1 at once and stores no
			// credentials.
			if(TCPHandler.isOnline())
			{
				ctx.vecRegInt[0] = 1;
				iStatus &= (~STATUS_MASK);
				iStatus |= NORMAL_STOP;
				return;
			}
			else
			{
				CommandProxy.logout();
			}
			
			// Takes the user name from strParam, the password from strParam + 1 and the flags from
			// intParam. With flags = 3, the password is stored as plain text, auto login is turned
			// off, and the login uses the progress-animation variant.
			String usr = ctx.vecRegStr[strParam];
			String md5 = ctx.vecRegStr[strParam + 1];
			int flags = ctx.vecRegInt[intParam];
			ConfigProxy.setUser(usr, 1);
			// bit 2: the password is given in plain text
			if(2 == (flags & 2))
				ConfigProxy.setPlainPwd(md5);
			else ConfigProxy.setMD5Pwd(Util.stringToBytes(md5));
			
			// bit 1: auto login is forbidden
			if(1 == (flags & 1))
				ConfigProxy.autoLogin = false;
			else
				ConfigProxy.autoLogin = true;
			ConfigProxy.save();

			// Unless bit 0x10 of ConfigProxy.ProfileFlags is set, a login page is prepared and
			// switched to before the login starts.
			if ((ConfigProxy.ProfileFlags & 0x10) != 0x10){
				LoginPage view = LoginPage.getPage(usr,md5);
				SystemProxy.prepare(view);
				CMDWrapper.switchView(view, 4);
			}
			
			// bit 4: log in without progress animation
			if (4 == (flags & 4))
				CMDWrapper.login(32);
			else
				CMDWrapper.login(32800);

			// Returns 0 after starting the login. NORMAL_STOP makes errHandle return early, so
			// exec ends and yields this 0.
			ctx.vecRegInt[0] = 0;
			iStatus &= (~STATUS_MASK);
			iStatus |= NORMAL_STOP;
		}
	}
	
	/**
	 * Drawing commands read x, y and size values from four consecutive integer registers starting
	 * at intParam. Any other graphics.* name reports UNKNOWN_INSTRUCTION.
	 */
	private final void graphicCall(String cmd,int intParam,int strParam) throws StringNullException
	{
		if (page == null)
		{
			repError(NULL_SMARTVIEW_PAGE);
			return;
		}
		if (cmd.equalsIgnoreCase("graphics.setColor"))
		{
			page.setColor(ctx.vecRegInt[intParam]);
		} else if (cmd.equalsIgnoreCase("graphics.drawLine"))
		{
			page.drawLine(ctx.vecRegInt[intParam],ctx.vecRegInt[intParam + 1],ctx.vecRegInt[intParam + 2],ctx.vecRegInt[intParam + 3]);
		} else if (cmd.equalsIgnoreCase("graphics.drawRect"))
		{
			page.drawRect(ctx.vecRegInt[intParam],ctx.vecRegInt[intParam + 1],ctx.vecRegInt[intParam + 2],ctx.vecRegInt[intParam + 3]);
		} else if (cmd.equalsIgnoreCase("graphics.fillRect"))
		{
			page.fillRect(ctx.vecRegInt[intParam],ctx.vecRegInt[intParam + 1],ctx.vecRegInt[intParam + 2],ctx.vecRegInt[intParam + 3]);
		} else if (cmd.equalsIgnoreCase("graphics.drawImage"))
		{
			// The image name comes from the string register and its position from integer
			// registers intParam and intParam + 1.
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.drawImage(ctx.vecRegStr[strParam],ctx.vecRegInt[intParam],ctx.vecRegInt[intParam + 1]);
		}else repError(UNKNOWN_INSTRUCTION);
	}
	
	/**
	 * Reports NULL_STRING_POINTER and then throws, so the calling handler stops partway.
	 * nativeCall catches the exception.
	 */
	private final void STR_ASSERT(String str) throws StringNullException{
		if(str==null)
		{
			repError(NULL_STRING_POINTER);
			throw new StringNullException();
		}
	}
	
	/** assert the array is not null, throw an exception if it does */
	private final void ARRAY_ASSERT(MoArray ptr)throws ArrayNullException
	{
		if(ptr==null)
		{
			repError(NULL_ARRAY_POINTER);
			throw new ArrayNullException();
		}
	}
	
	/**
	 * String results go to string register 0, integer results to integer register 0, and the split
	 * result to array register 0. Unrecognised util.* names report nothing.
	 */
	private final void utilCall(String cmd,int intParam,int strParam,int arrParam)
	{
		if (cmd.equalsIgnoreCase("util.randomInt"))
		{
			try{
			// Stores a value in [0, n), where n comes from the integer register: n = 6 gives 0 to
			// 5. If n is 0 or less, Random.nextInt throws, the result becomes 0, and
			// ILLEGAL_ARGUMENT_ERROR stops the thread.
			Random rand = new Random();
			ctx.vecRegInt[0] = rand.nextInt(ctx.vecRegInt[intParam]);
			}catch(IllegalArgumentException e){
				ctx.vecRegInt[0] = 0;
				repError(ILLEGAL_ARGUMENT_ERROR);
			}
		} else if (cmd.equalsIgnoreCase("util.getUrlPath"))
		{
			// The URL helpers take the URL from strParam and write the helper's return value to
			// string register 0.
			ctx.vecRegStr[0] = Util.getRelativeURL(ctx.vecRegStr[strParam]);
		} else if (cmd.equalsIgnoreCase("util.getUrlRoot"))
		{
				ctx.vecRegStr[0] = Util.getRootURL(ctx.vecRegStr[strParam],true);
		} else if (cmd.equalsIgnoreCase("util.getUrlHash"))
		{
			ctx.vecRegStr[0] = Util.getUrlHash(ctx.vecRegStr[strParam]);
		} else if (cmd.equalsIgnoreCase("util.strSplitByArray"))
		{
			// A backslash is put in front so the first delimiter character is matched literally by
			// the regular expression. "a|b||c" with "|" splits on \| into a, b, "", c; the empty
			// piece is skipped, so the result is a three-item keyless array.
			String delim = "\\"+ctx.vecRegStr[strParam+1];
			String[] strArr = ctx.vecRegStr[strParam].split(delim);
			MoArray arr = new MoArray();
			for(String s:strArr)
			{
				if(s.length()>0)
				{
					arr.setKeyValue(null, s);
				}
			}
			ctx.vecRegArray[0] = arr;
		} else if (cmd.equalsIgnoreCase("util.strJoin"))
		{
			// Joins the items in index order with the delimiter between them, not after the last.
			// Integer 1 and string "x" with "," give "1,x", and nested arrays are added in their
			// toStr form.
			MoArray arr = ctx.vecRegArray[arrParam];
			String delim = ctx.vecRegStr[strParam];
			int count = arr.getSize();
			StringBuilder sb = new StringBuilder();
			MoArrayItem item;
			byte type;
			for (int i = 0; i < count; i++) {
				try {
					item = arr.getItem(i);
					type = item.getType();
					// item type: 1 string, 2 integer, 3 array
					if (1 == type)
						sb.append(item.getString());
					else if (2 == type)
						sb.append(item.getInt());
					else if (3 == type)
						sb.append(item.getArray().toStr());

					if (i < count - 1)
						sb.append(delim);
				} catch (Throwable e) {
					// Any failure while reading an item stops the join. The text built so far is
					// still stored, and ARRAY_DATA_TYPE_MISMATCH ends the thread.
					repError(ARRAY_DATA_TYPE_MISMATCH);
					break;
				}
			}
			ctx.vecRegStr[0] = sb.toString();
		}else if(cmd.equalsIgnoreCase("util.alert"))
        {
             final String msg;
             final String url;
             //get Message
             msg = ctx.vecRegStr[strParam];
             url = ctx.vecRegStr[strParam + 1];
             // A null URL becomes "" before it is resolved against the page URL. The resolved URL
             // and the message are passed to NoteProxy.prcPushNote.
             String urlToGo = url == null?"":url;
             urlToGo = page.GetAbsoluteUrl(urlToGo);
             NoteProxy.prcPushNote(267269374, 0, urlToGo, msg, urlToGo);
        }else if(cmd.equalsIgnoreCase("util.copy"))
        {
        	// Puts the text on the system clipboard only when it is non-null.
        	String txt = ctx.vecRegStr[strParam];
        	if(txt!=null)
        	{
        		ServiceProxy.getClipboard().setText(txt);
        	}
        }
	}
	
	private final void photoCall(String cmd,int intParam,int strParam)
	{
		if (cmd.equalsIgnoreCase("photo.uploadPhoto"))
		{
			String album = ctx.vecRegStr[strParam];
			// Builds an upload task from the process id, the callback value in intParam and the
			// album name, then opens the image source chooser with it.
			NewPhotoUploadTask tk = new NewPhotoUploadTask(parent.getPid(), ctx.vecRegInt[intParam], 0x00FF0001, album);
			CMDWrapper.showImgSrcChooser(tk);
		} else if (cmd.equalsIgnoreCase("photo.getUploadingPhotos"))
		{
			ctx.vecRegStr[0] = PhotoProxy.getUploadingPhotos();
		} else if (cmd.equalsIgnoreCase("photo.onPhotoUploaded"))
		{
			page.regOnPhotoUploaded(ctx.vecRegInt[intParam],parent.getPid());
		} else if (cmd.equalsIgnoreCase("photo.save"))
		{
			// The photo URL is resolved against the page URL, and two consecutive integer
			// registers are passed along with it.
			PhotoSaver ps = new PhotoSaver(page.GetAbsoluteUrl(ctx.vecRegStr[strParam]), 
															ctx.vecRegInt[intParam],
															ctx.vecRegInt[intParam+1]);
			ps.Start();
		} else if (cmd.equalsIgnoreCase("photo.view"))
		{
			// Builds a tab-separated viewImage command from the URL and width, with height fixed
			// at 0, and runs it with the page URL.
			CMDWrapper.executeCmds(0,
								"viewImage?url="+ctx.vecRegStr[strParam]+"\twidth="+ctx.vecRegInt[intParam]+"\theight=0",
								page.GetURL(),
								1);
		}
	}
	
	/**
	 * Sends an image from a page item, with text and a sticker code, to a private chat. Only
	 * chat.sendImage is handled.
	 */
	private void chatCall( String cmd, int intParam, int strParam, int arrParam){
		if (cmd.equalsIgnoreCase("chat.sendImage")){
			String idOfImage = ctx.vecRegStr[strParam];
			int pvtChatId = ctx.vecRegInt[intParam];

			String txt = ctx.vecRegStr[strParam + 1];
			String sticker_code = ctx.vecRegStr[strParam + 2];

			// Stays null when there is no page or the item is not a MoImage; the null bitmap is
			// then passed on to SendSticker.
			Bitmap bMap = null;
			
			if(page!=null){
				SVItem item = page.GetItemByHtmlID(idOfImage);
				if(item instanceof MoImage)
					bMap = ((MoImage)item).GetMainImage();
				if(bMap!=null)
					bMap = bMap.copy(bMap.getConfig(), false);
			}
			
			PrincipalGroupAdapter adapt = PrincipalGroupAdapter.I();
			PrivateChat pc = adapt.getPvtChatById(pvtChatId);
			// When no session exists for the id, one is opened with the matching peer. An unknown
			// peer means nothing is sent.
			if(pc==null){
				MonetPeer storeOfPeer = adapt.GetMonetPeer(pvtChatId);
				if(storeOfPeer != null)
					pc = adapt.newPrivateChatSession(storeOfPeer, adapt.GetMine());
			}
			if(pc!=null)
				pc.SendSticker(bMap, txt, sticker_code);
		}
	}
	
	/**
	 * Page-level commands: string arguments are checked with STR_ASSERT and results go to register
	 * 0. Unmatched view.* names report 3328, which equals UNKNOWN_INSTRUCTION (0xd00).
	 */
	private final void viewCall(String cmd,int intParam,int strParam,int arrParam) throws StringNullException, ParseException, ArrayDTMismatch, DuplicateIdException, InterruptedException
	{
		if (page == null)
		{
			repError(NULL_SMARTVIEW_PAGE);
			return;
		}
		if (cmd.equalsIgnoreCase("view.openUrl"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			int mode = ctx.vecRegInt[intParam];
			// Any mode outside 0 to 2 becomes 1; mode 0 is then replaced by 8224 before it reaches
			// openUrl.
			if(mode<0||mode>2)
				mode = 1;
			
			if(mode == 0)
				mode = 8224;
				
			page.openUrl(ctx.vecRegStr[strParam],mode);
		} else if (cmd.equalsIgnoreCase("view.itemExists"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			ctx.vecRegInt[0] = page.hasItem(ctx.vecRegStr[strParam])?1:0;
		} else if (cmd.equalsIgnoreCase("view.setPageStr"))
		{	
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			page.setPageStr(ctx.vecRegStr[strParam] ,ctx.vecRegStr[strParam+1]); 
		} else if (cmd.equalsIgnoreCase("view.getPageStr"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			ctx.vecRegStr[0] = page.getPageStr(ctx.vecRegStr[strParam]);
		} else if (cmd.equalsIgnoreCase("view.setPageInt"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.setPageInt(ctx.vecRegStr[strParam],ctx.vecRegInt[intParam]);
		} else if (cmd.equalsIgnoreCase("view.getPageInt"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			ctx.vecRegInt[0] = page.getPageInt(ctx.vecRegStr[strParam]);
		} else if (cmd.equalsIgnoreCase("view.reload"))
		{
			page.reload(ctx.vecRegInt[intParam]);
		} else if (cmd.equalsIgnoreCase("view.prepare"))
		{
			page.prepare();
		} else if (cmd.equalsIgnoreCase("view.enablePrepare"))
		{
			page.enablePrepare(ctx.vecRegInt[intParam]);
		} else if (cmd.equalsIgnoreCase("view.disableAutoRepaint"))
		{
			page.disableAutoRepaint();
		} else if (cmd.equalsIgnoreCase("view.enableAutoRepaint"))
		{
			page.enableAutoRepaint();
		} else if (cmd.equalsIgnoreCase("view.setVisible"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.setVisible(ctx.vecRegStr[strParam],ctx.vecRegInt[intParam]);
		} else if (cmd.equalsIgnoreCase("view.reloadFrame"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.reloadFrame(ctx.vecRegStr[strParam],ctx.vecRegInt[intParam]);
		} else if (cmd.equalsIgnoreCase("view.onFrameLoaded"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.regOnFrameLoaded(ctx.vecRegStr[strParam],ctx.vecRegInt[intParam],parent.getPid());
		} else if (cmd.equalsIgnoreCase("view.setFocus"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.setFocus(ctx.vecRegStr[strParam]);
		} else if (cmd.equalsIgnoreCase("view.getFocusedItemId"))
		{
			ctx.vecRegStr[0] = page.getFocusedItemId();
		} else if (cmd.equalsIgnoreCase("view.swapItems"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			page.swapItems(ctx.vecRegStr[strParam],ctx.vecRegStr[strParam+1]);
		} else if (cmd.equalsIgnoreCase("view.showMsgBox"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			// The number of buttons is in intParam + 1, and their labels are in the string
			// registers after strParam. With a count of 2, registers strParam + 1 and strParam + 2
			// are used; a null label stops the command.
			String[] list = new String[ctx.vecRegInt[intParam+1]];
			for(int i=1;i<=ctx.vecRegInt[intParam+1];i++)
			{
				STR_ASSERT(ctx.vecRegStr[strParam+i]);
				list[i-1] = ctx.vecRegStr[strParam+i];
			}
			ctx.vecRegStr[0] = page.showMsgBox(parent.getPid(), ctx.vecRegInt[intParam], 
					ctx.vecRegStr[strParam], list);
			// The returned box id must be numeric text. Otherwise parseInt throws, and nativeCall
			// reports UNKNOWN_ERROR.
			parent.addBoxId(Integer.parseInt(ctx.vecRegStr[0]));
		
		} else if (cmd.equalsIgnoreCase("view.showMsgBoxEx"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			MoArray arr = new MoArray();
			// Here the button list comes from array text parsed out of strParam + 1. A parse
			// failure becomes ARRAY_PARSE_EXCEPTION.
			arr.parse(ctx.vecRegStr[strParam+1]);
			ctx.vecRegStr[0] = page.showMsgBox(parent.getPid(), ctx.vecRegInt[intParam], 
					ctx.vecRegStr[strParam], arr);
			parent.addBoxId(Integer.parseInt(ctx.vecRegStr[0]));
		}else if (cmd.equalsIgnoreCase("view.onKey"))
		{
			page.regOnKey(ctx.vecRegInt[intParam],parent.getPid());
		} else if (cmd.equalsIgnoreCase("view.onTouch"))
		{
			page.regOnTouch(ctx.vecRegInt[intParam],parent.getPid());
		} else if (cmd.equalsIgnoreCase("view.onItem"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.regOnItem(ctx.vecRegInt[intParam],parent.getPid(), ctx.vecRegStr[strParam]);
		} else if (cmd.equalsIgnoreCase("view.onItemStateChanged"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.regOnItemStateChanged(ctx.vecRegInt[intParam],parent.getPid(),ctx.vecRegStr[strParam]);
		} else if (cmd.equalsIgnoreCase("view.onItemFocused"))
		{
			page.regOnItemFocused(ctx.vecRegInt[intParam],parent.getPid(),ctx.vecRegStr[strParam]);
		} else if (cmd.equalsIgnoreCase("view.onItemUnfocused"))
		{
			page.regOnItemUnfocused(ctx.vecRegInt[intParam],parent.getPid(),ctx.vecRegStr[strParam]);
		} else if (cmd.equalsIgnoreCase("view.onPaint"))
		{
			page.regOnPaint(ctx.vecRegInt[intParam],parent.getPid());
		} else if (cmd.equalsIgnoreCase("view.repaint"))
		{
			page.repaint(ctx.vecRegInt[intParam]);
		} else if (cmd.equalsIgnoreCase("view.addMenuItem"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.addMenuItem(ctx.vecRegStr[strParam],ctx.vecRegInt[intParam]);
		} else if (cmd.equalsIgnoreCase("view.delMenuItem"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.delMenuItem(ctx.vecRegStr[strParam]);
		} else if (cmd.equalsIgnoreCase("view.onShowMenu"))
		{
			page.regOnShowMenu(ctx.vecRegInt[intParam],parent.getPid());
		} else if (cmd.equalsIgnoreCase("view.sendRequest"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			STR_ASSERT(ctx.vecRegStr[strParam+2]);
			int fp = ctx.vecRegInt[intParam];
			// intParam selects the mode. With -2 the return value is dropped and -1 is passed as
			// the process id; with -1 the return value goes to string register 0; any other value
			// is passed on together with this process's id.
			if(fp==-2)
			{
				page.sendRequest(ctx.vecRegStr[strParam],ctx.vecRegStr[strParam+1],ctx.vecRegStr[strParam+2],fp,-1);
			}else if(fp==-1)
			{
				ctx.vecRegStr[0] = page.sendRequest(ctx.vecRegStr[strParam],ctx.vecRegStr[strParam+1],ctx.vecRegStr[strParam+2],fp,-1);
			}
			else
			{
				page.sendRequest(ctx.vecRegStr[strParam],ctx.vecRegStr[strParam+1],ctx.vecRegStr[strParam+2],fp,parent.getPid());
			}
		} else if (cmd.equalsIgnoreCase("view.onLeave"))
		{
			page.regOnLeave(ctx.vecRegInt[intParam],parent.getPid());
		} else if (cmd.equalsIgnoreCase("view.copyItem"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			page.copyItem(ctx.vecRegStr[strParam],ctx.vecRegStr[strParam+1]);
		} else if (cmd.equalsIgnoreCase("view.moveItem"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			page.moveItem(ctx.vecRegStr[strParam],ctx.vecRegStr[strParam+1],ctx.vecRegInt[intParam]);
		} else if (cmd.equalsIgnoreCase("view.delItem"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.delItem(ctx.vecRegStr[strParam]);
		}else if (cmd.equalsIgnoreCase("view.touchItemState"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.touchItemState(ctx.vecRegStr[strParam]);
		}else if (cmd.equalsIgnoreCase("view.loadImages"))
		{
			page.loadImages(null,0);
		}else if (cmd.equalsIgnoreCase("view.onImagesLoaded"))
		{
			page.regOnImageLoaded(ctx.vecRegInt[intParam], parent.getPid());
		}else if (cmd.equalsIgnoreCase("view.onShown"))
		{
			page.regOnShown(ctx.vecRegInt[intParam], parent.getPid());
		}else if (cmd.equalsIgnoreCase("view.startAnimation"))
		{
			page.startAnimation(ctx.vecRegInt[intParam], parent.getPid(),
								ctx.vecRegInt[intParam+1], 
								ctx.vecRegInt[intParam+2],
								ctx.vecRegInt[intParam+3]);
		}else if (cmd.equalsIgnoreCase("view.openItem"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.openItem(ctx.vecRegStr[strParam]);
		}else if (cmd.equalsIgnoreCase("view.showProgressMsgBox"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			String id = page.showProgressMsgBox(ctx.vecRegInt[intParam], 
									parent.getPid(),
									ctx.vecRegStr[strParam],
									ctx.vecRegInt[intParam+1]);
			ctx.vecRegStr[0] = id;
			parent.addBoxId(Integer.parseInt(id));
		}else if (cmd.equalsIgnoreCase("view.updateProgressMsgBox"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			page.updateProgressMsgBox(ctx.vecRegStr[strParam],ctx.vecRegInt[intParam]);
		}else if (cmd.equalsIgnoreCase("view.hideMsgBox"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			// Both the hide and the removal of the numeric box id are attempted; any exception,
			// such as a non-numeric id, is ignored.
			try{
				page.hideMsgBox(ctx.vecRegStr[strParam]);
				parent.rmBox(Integer.parseInt(ctx.vecRegStr[strParam]));
			}catch(Exception e){
			}
		}else if(cmd.equalsIgnoreCase("view.onPush"))
		{
			page.regOnPushEx(ctx.vecRegInt[intParam], parent.getPid());
		}else if(cmd.equalsIgnoreCase("view.onItemInputFinished"))
		{
			page.regOnItemInputFinished(ctx.vecRegInt[intParam], parent.getPid(), ctx.vecRegStr[strParam]);
		}else if(cmd.equalsIgnoreCase("view.fetchPage"))
		{
			// The page URL is resolved against the current page before a PrefetchHandler starts
			// the fetch.
			String url = page.GetAbsoluteUrl(ctx.vecRegStr[strParam+1]);
			PrefetchHandler prefetcher = new PrefetchHandler();
			prefetcher.FetchPage(ctx.vecRegStr[strParam], url, parent.getPid(), ctx.vecRegInt[intParam]);
		}else if(cmd.equalsIgnoreCase("view.fetchImages"))
		{
			// Each item must be an array with keys width, height and url. A missing key or a wrong
			// type throws out of the loop into nativeCall.
			MoArray arr = ctx.vecRegArray[arrParam];
			HashMap<String,short[]> tobeFetcheds = new HashMap<String, short[]>();
			int count = arr.getSize();
			for(int i=0;i<count;i++){
				MoArray info = arr.getItem(i).getArray();
				short[] size = new short[]{(short)info.getItem("width").getInt(),(short)info.getItem("height").getInt()};
				String url = page.GetAbsoluteUrl(info.getItem("url").getString());
				ImageCacheItem cache = CacheProxy.readImageCache(url);
				if(cache == null){
					tobeFetcheds.put(url, size);
					continue;
				}
				// A cached image is fetched again only if a known (non-zero) cached dimension is
				// smaller than requested. For example, a 100x80 cache entry with a request for
				// 120x60 is fetched again.
				if((cache.mWidth!=0 && cache.mWidth<size[0])||
				   (cache.mHeight!=0 && cache.mHeight<size[1]))
					tobeFetcheds.put(url, size);
			}
			PrefetchHandler prefetcher = new PrefetchHandler();
			prefetcher.FetchImages(ctx.vecRegStr[strParam], tobeFetcheds, parent.getPid(), ctx.vecRegInt[intParam]);			
		}else if(cmd.equalsIgnoreCase("view.isPageCached"))
		{
			ctx.vecRegInt[0] = CacheProxy.hasCache(page.GetAbsoluteUrl(ctx.vecRegStr[strParam]))?1:0;
		}else if(cmd.equalsIgnoreCase("view.isImageCached"))
		{
			// Returns 1 only when the image is cached and each known cached dimension is at least
			// the requested size; a zero cached dimension counts as large enough.
			String url = page.GetAbsoluteUrl(ctx.vecRegStr[strParam]); 
			short width = (short)ctx.vecRegInt[intParam];
			short height = (short)ctx.vecRegInt[intParam+1];
			ImageCacheItem ii = CacheProxy.readImageCache(url);
			if(ii!=null)
			{
				if((ii.mWidth!=0&&width>ii.mWidth)||
				   (ii.mHeight!=0&&height>ii.mHeight))
					ctx.vecRegInt[0] = 0;
				else
					ctx.vecRegInt[0] = 1;
			}
			else
				ctx.vecRegInt[0] = 0;
		}else repError(3328);
	}
	
	/**
	 * Key/value commands backed by ScriptDB. The key is in strParam and the value in strParam + 1.
	 * Loaded values go to string register 0.
	 */
	private final void dbCall(String cmd,int intParam,int strParam) throws StringNullException
	{
		if (cmd.equalsIgnoreCase("db.save"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			ScriptDB.dbSave(ctx.vecRegStr[strParam],ctx.vecRegStr[strParam+1]);
		}else if (cmd.equalsIgnoreCase("db.load"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			ctx.vecRegStr[0] = ScriptDB.dbLoad(ctx.vecRegStr[strParam]);
		}else if (cmd.equalsIgnoreCase("db.clear"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			ScriptDB.dbDelete(ctx.vecRegStr[strParam]);
		}else if (cmd.equalsIgnoreCase("db.memSave"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			ScriptDB.memSave(ctx.vecRegStr[strParam], ctx.vecRegStr[strParam+1]);
		}else if (cmd.equalsIgnoreCase("db.memLoad"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			ctx.vecRegStr[0] = ScriptDB.memLoad(ctx.vecRegStr[strParam]);
		}else if (cmd.equalsIgnoreCase("db.memClear"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			ScriptDB.memDelete(ctx.vecRegStr[strParam]);
		}else repError(UNKNOWN_INSTRUCTION);
	}
	
	
	/**
	 * Device-level commands. Unmatched phone.* names report UNKNOWN_INSTRUCTION.
	 */
	private final void phoneCall(String cmd,int intParam,int strParam,int arrayParam)
	{
		if (cmd.equalsIgnoreCase("phone.beep"))
		{
			NoteProxy.showAlertOnly(2048);
		}else if (cmd.equalsIgnoreCase("phone.vibrate"))
		{
			// Vibrates for the length held in the integer register.
			ServiceProxy.getVibrator().vibrate(ctx.vecRegInt[intParam]);
		}else if (cmd.equalsIgnoreCase("phone.sendSMS") || cmd.equalsIgnoreCase("phone.sendSMSByArray"))
		{
			// Registers used: recipient strParam, text strParam + 1, signature strParam + 2,
			// no-edit flag when intParam > 0, and callback address intParam + 1.
			SMSItem i = new SMSItem();
	
			i.to = ctx.vecRegStr[strParam];
			i.text = ctx.vecRegStr[strParam+1];
			i.noEdit = ctx.vecRegInt[intParam]>0;
			i.sig = ctx.vecRegStr[strParam+2];
			i.vmId = parent.getPid();
			i.ip = ctx.vecRegInt[intParam+1];
			// callback mode: 2 array, 1 script
			if(cmd.equalsIgnoreCase("phone.sendSMSByArray"))
				i.flags |= 2;
			else i.flags |= 1;
			//Page ID
			ViewParent vp = page.getParent();
			// When the page has a parent view, its id is sent as the SMS page id; otherwise the
			// default is left in place.
			if(vp!=null)
				i.fPageID = ((View)vp).getId();
			
			SMSProxy.performTask(i);
		}else if (cmd.equalsIgnoreCase("phone.uploadImage"))
		{		
			String url = Util.normalizeURL(ctx.vecRegStr[strParam], page.GetURL());
			UploadImageTask tk = new UploadImageTask(parent.getPid() , ctx.vecRegInt[intParam],url);
			tk.perform();
		}else if (cmd.equalsIgnoreCase("phone.uploadAudio"))
		{	
			String url = Util.normalizeURL(ctx.vecRegStr[strParam], page.GetURL());
			UploadAudioTask tk = new UploadAudioTask(parent.getPid() , ctx.vecRegInt[intParam],url);
			tk.perform();
		}else if (cmd.equalsIgnoreCase("phone.getInfo"))
		{	
				// The source name must be exactly "cell", "gps" or "phone". Any other name builds
				// the task but sends it nowhere, and a null name throws into nativeCall.
				PhoneGetInfoTask tk = new PhoneGetInfoTask(parent.getPid() , ctx.vecRegInt[intParam]);
				if(ctx.vecRegStr[strParam].equals("cell"))
				{
					CellProxy.i().prcTask(tk);
				}
				else if(ctx.vecRegStr[strParam].equals("gps"))
				{
					GPSProxy2.GetInstance().AddTask(tk);
				}
				else if(ctx.vecRegStr[strParam].equals("phone"))
				{
					PhoneProxy.prcTask(tk);
				}		
		}else if (cmd.equalsIgnoreCase("phone.getInfoByArray"))
		{	
				PhoneGetInfoTask tk = new PhoneGetInfoTask(parent.getPid() , ctx.vecRegInt[intParam],true);
				if(ctx.vecRegStr[strParam].equals("cell"))
				{
					CellProxy.i().prcTask(tk);
				}
				else if(ctx.vecRegStr[strParam].equals("gps"))
				{
					GPSProxy2.GetInstance().AddTask(tk);
				}
				else if(ctx.vecRegStr[strParam].equals("phone"))
				{
					PhoneProxy.prcTask(tk);
				}		
		}else if (cmd.equalsIgnoreCase("phone.getClientCaps"))
		{
			/**
			 * Integer parameter indicates the flag group index.
			 * And if invocation succeeded, it should return an integer 
			 * value or zero otherwise.<br>
			 * 
			 */
			int flagGroup = ctx.vecRegInt[intParam];
			// Only flag group 0 is supported; any other group returns 0.
			if(flagGroup==0)
				ctx.vecRegInt[0] = ConfigProxy.GetFlagGroup1();
			else ctx.vecRegInt[0] = 0;
		}else if (cmd.equalsIgnoreCase("phone.getClientVersion"))
		{
			ctx.vecRegStr[0] = StaticReg.appCtx.getString(R.string.version);
		}else if(cmd.equalsIgnoreCase("phone.getClientLang"))
		{
			ctx.vecRegStr[0] = Language.getISOLanStr(ConfigProxy.lang);
		}
		else if(cmd.equalsIgnoreCase("phone.getClientType"))
		{
			ctx.vecRegStr[0] = "CAndroid";
		}else if(cmd.equalsIgnoreCase("phone.getUAByArray"))
		{
			// Returns client and platform facts as a keyed array in array register 0.
			MoArray array = new MoArray();
			array.setKeyValue("ClientType", "CAndroid");
			array.setKeyValue("Domain", "@"+StaticReg.appCtx.getString(R.string.usr_suffix));
			array.setKeyValue("ClientVersion", StaticReg.appCtx.getString(R.string.version));
			array.setKeyValue("Caps", Integer.toString(ConfigProxy.GetFlagGroup1()));
			array.setKeyValue("ClientBuild", MetaData.getVersionName());
			array.setKeyValue("PlatformName", "Android"+MetaData.getSDKInt());
			array.setKeyValue("PlatformVersion", Integer.toString(MetaData.getSDKInt()));
			array.setKeyValue("Encoding", "UTF-8");
			array.setKeyValue("Locale",MetaData.getLocale());
			array.setKeyValue("Lang", Language.getISOLanStr(ConfigProxy.lang));
			ctx.vecRegArray[0] = array;
		}else
			repError(UNKNOWN_INSTRUCTION);
	}
	
	/**
	 * File selection, transfer and launch. Each builds a callback task from the process id and the
	 * integer in intParam, then starts the operation.
	 */
	private final void fileCall(String cmd,int intParam,int strParam) throws StringNullException
	{
		if(cmd.equalsIgnoreCase("file.selectOne"))
		{			
			new FileSelectTask(parent.getPid(), ctx.vecRegInt[intParam]);
			MediaProxy.selectMedia();
		}else if(cmd.equalsIgnoreCase("file.uploadOne"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			
			FileUploadTask call = new FileUploadTask(parent.getPid(), ctx.vecRegInt[intParam]);
			// The register at strParam + 1 is passed as the first argument and strParam as the
			// second. Downloads below use the same order.
			TransferProxy.uploadFile(ctx.vecRegStr[strParam+1], ctx.vecRegStr[strParam],false, false, call);
		}else if(cmd.equalsIgnoreCase("file.downloadOne"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			
			FileDownloadTask call = new FileDownloadTask(parent.getPid(), ctx.vecRegInt[intParam]);
			TransferProxy.downloadFile(ctx.vecRegStr[strParam+1], ctx.vecRegStr[strParam], false,false,call);
		}else if(cmd.equalsIgnoreCase("file.downloadOneEx"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			STR_ASSERT(ctx.vecRegStr[strParam+1]);
			
			FileDownloadExTask call = new FileDownloadExTask(parent.getPid(), ctx.vecRegInt[intParam]);
			TransferProxy.downloadFileEx(ctx.vecRegStr[strParam+1], ctx.vecRegStr[strParam], false,false,call);
		}else if(cmd.equalsIgnoreCase("file.run"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);	
					
			new FileRunTask(parent.getPid(), ctx.vecRegInt[intParam]);
			MediaProxy.viewFile(ctx.vecRegStr[strParam]);
		}
	}
	
	/**
	 * Contact picking, adding, listing and upload. Unmatched contact.* names report
	 * UNKNOWN_INSTRUCTION.
	 */
	private final void contactCall(String cmd,int intParam,int strParam, int arrayParam) throws StringNullException, ArrayNullException
	{
		if(cmd.equalsIgnoreCase("contact.selectOne"))
		{	
			// The callback value for selectOne comes from intParam + 1, while selectMany and
			// selectManyByArray use intParam.
			new SelectOneContact(parent.getPid(), ctx.vecRegInt[intParam+1]);
			MediaProxy.setlectContact();
		}
		else if(cmd.equalsIgnoreCase("contact.selectMany"))
		{
			SelectOneContact tk = new SelectOneContact(parent.getPid(), ctx.vecRegInt[intParam]);
			tk.setMultiple();
			MediaProxy.setlectContact();
		}
		else if(cmd.equalsIgnoreCase("contact.selectManyByArray"))
		{
			SelectOneContact tk = new SelectOneContact(parent.getPid(), ctx.vecRegInt[intParam],true);
			tk.setMultiple();
			MediaProxy.setlectContact();
		}
		else if(cmd.equalsIgnoreCase("contact.addOne"))
		{
			STR_ASSERT(ctx.vecRegStr[strParam]);
			MoContact ct = MoContact.fromString(ctx.vecRegStr[strParam]);
			ContactProxy.addContact(ct);
			// The temporary contact is cleared after it has been handed to
			// ContactProxy.addContact.
			ct.clear();
			
		}else if (cmd.equalsIgnoreCase("contact.addOneByArray"))
		{
			ARRAY_ASSERT(ctx.vecRegArray[arrayParam]);
			MoContact ct = MoContact.fromArray(ctx.vecRegArray[arrayParam]);
			ContactProxy.addContact(ct);
			ct.clear();
		}
		else if(cmd.equalsIgnoreCase("contact.getAll"))
		{
			// If serialising the contacts fails, the text of an empty MoArray is stored instead.
			try{
				ctx.vecRegStr[0] = ContactProxy.getContactsByArray().toStr();
			}catch(ArrayDTMismatch e)
			{
				try {
					ctx.vecRegStr[0] = new MoArray().toStr();
				} catch (ArrayDTMismatch e1) {
				}
			}
		}
		else if(cmd.equalsIgnoreCase("contact.getAllByArray"))
		{
			ctx.vecRegArray[0] = ContactProxy.getContactsByArray();
		}else if(cmd.equalsIgnoreCase("contact.upload"))
		{
			String dest = ctx.vecRegStr[strParam];
			int num = ctx.vecRegInt[intParam];
			int flags = ctx.vecRegInt[intParam+1];
			// Destination from strParam, count from intParam and flags from intParam + 1.
			BatchUploadTask.startTask(null, dest, num, flags, null);
		}
		else repError(UNKNOWN_INSTRUCTION);
	}
	
	/**
	 * Friend and peer queries and pickers. Unmatched friend.* names report UNKNOWN_INSTRUCTION.
	 */
	private final void friendCall(String cmd, int intParam, int strParam, int arrayParam) {
		if (cmd.equalsIgnoreCase("friend.updateAddressFriend")) {
			AddrBookFriendProxy.fetchData();
		} else if (cmd.equalsIgnoreCase("friend.updateRequest")) {
			RequestProxy.update();
		} else if (cmd.equalsIgnoreCase("friend.updateRequestCount")) {
			RequestProxy.updateCount(ctx.vecRegInt[intParam]);
		} else if (cmd.equalsIgnoreCase("friend.select")) {
			// The callback task uses the address in intParam + 2. Its id, the choice and flags
			// values and the pre-selected list travel as intent extras to the picker activity.
			VMCallbackTask call = new VMCallbackTask(parent.getPid(),
					ctx.vecRegInt[intParam+2], 0);
			Intent ent = new Intent(MainActivity.i(), FriendSelectActivity.class);
			ent.putExtra("choice", ctx.vecRegInt[intParam]);
			ent.putExtra("flags", ctx.vecRegInt[intParam+1]);
			ent.putExtra("pre_list", ctx.vecRegStr[strParam]);
			ent.putExtra("task", call.getId());

			MainActivity.i().startActivityForResult(ent,
					9);
		}else if (cmd.equalsIgnoreCase("friend.selectByArray")) {
			VMCallbackTask call = new VMCallbackTask(parent.getPid(),
					ctx.vecRegInt[intParam+2], 0);
			call.setArrayCallBackMode(true);
			Intent ent = new Intent(MainActivity.i(), FriendSelectActivity.class);
			ent.putExtra("choice", ctx.vecRegInt[intParam]);
			ent.putExtra("flags", ctx.vecRegInt[intParam+1]);
			ent.putExtra("pre_list", ctx.vecRegStr[strParam]);
			ent.putExtra("task", call.getId());

			MainActivity.i().startActivityForResult(ent,9);
		} else if (cmd.equalsIgnoreCase("friend.getAll")) {
			// Builds one keyless item per peer from filterMonetPeer(0), then serialises them. "[]"
			// is the fallback if serialising fails.
			Vector<MonetPeer> vecPeer = PrincipalGroupAdapter.I()
					.filterMonetPeer(0);
			MoArray array = new MoArray();
			for (MonetPeer peer : vecPeer) {
				array.setKeyValue(null, peer.toArray());
			}
			vecPeer.clear();
			try {
				ctx.vecRegStr[0] = array.toStr();
			} catch (ArrayDTMismatch e) {
				ctx.vecRegStr[0] = "[]";
			}
			array.clear();
		}
		else if (cmd.equalsIgnoreCase("friend.getAllByArray")) {
			Vector<MonetPeer> vecPeer = PrincipalGroupAdapter.I()
				.filterMonetPeer(0);
			MoArray array = new MoArray();
			for (MonetPeer peer : vecPeer) {
				array.setKeyValue(null, peer.toArray());
			}
			vecPeer.clear();
			ctx.vecRegArray[0] = array;
		} else if (cmd.equalsIgnoreCase("friend.getMyself")) {
			// Any exception here, including a missing own peer, stores "[]".
			MonetPeer me = PrincipalGroupAdapter.I().GetMine();
			try {
				ctx.vecRegStr[0] = me.toArray().toStr();
			} catch (Exception e) {
				ctx.vecRegStr[0] = "[]";
			}
		} else if (cmd.equalsIgnoreCase("friend.getMyselfByArray")) {
			MonetPeer me = PrincipalGroupAdapter.I().GetMine();
			ctx.vecRegArray[0] = me.toArray();
		} else if (cmd.equalsIgnoreCase("friend.getImage")) {
			int fid = ctx.vecRegInt[intParam];
			String iid = ctx.vecRegStr[strParam];
			MonetPeer peer = PrincipalGroupAdapter.I().GetMonetPeer(fid);
			if (peer != null) {
				// Sets the peer's avatar as the bitmap of the page item named in the string
				// register. An unknown peer id does nothing.
				page.SetImageBitmap(iid, peer.getAvatar());
			}
		} else if (cmd.equalsIgnoreCase("friend.getDetails")) {
			int fid = ctx.vecRegInt[intParam];
			MonetPeer peer = PrincipalGroupAdapter.I().GetMonetPeer(fid);
			if (peer != null) {
				// An unknown peer gives an empty array rather than null.
				ctx.vecRegArray[0] = peer.toArray();
			} else
				ctx.vecRegArray[0] = new MoArray();
		}else if(cmd.equalsIgnoreCase("friend.getAllIds")){
			ArrayList<Integer> arr = PrincipalGroupAdapter.I().GetAllMonetPeerIDs();
			MoArray rValue = new MoArray();
			for(int i=0;i<arr.size();i++)
				rValue.setKeyValue(null, (int)arr.get(i));
			ctx.vecRegArray[0] = rValue;
		}else if(cmd.equalsIgnoreCase("friend.selectIncluding")){
			// Multiple selection only when the integer register holds exactly 1. The result
			// function comes from intParam + 1.
			boolean multiple = (ctx.vecRegInt[intParam]==1)?true:false; 
			MoArray arrInc = ctx.vecRegArray[arrayParam];
			int func = ctx.vecRegInt[intParam+1];
			SelectFriendActivity.SelectIncluding(multiple, arrInc, page.getId(), parent.getPid(),func);
		}else if(cmd.equalsIgnoreCase("friend.selectExcluding")){
			boolean multiple = (ctx.vecRegInt[intParam]==1)?true:false;
			MoArray arrExc = ctx.vecRegArray[arrayParam];
			MoArray arrTmpl = ctx.vecRegArray[arrayParam+1];
			int func = ctx.vecRegInt[intParam+1];
			SelectFriendActivity.SelectExcluding(multiple, arrExc, arrTmpl, page.getId(), parent.getPid(), func);
		} else
			repError(UNKNOWN_INSTRUCTION);
	}
	
	/**
	 * Only time.curTimeSec is handled; other names report 3328, which is UNKNOWN_INSTRUCTION.
	 */
	private final void timeCall(String cmd,int intParam,int strParam)
	{
		if (cmd.equalsIgnoreCase("time.curTimeSec"))
		{
			// Whole seconds since the Unix epoch, narrowed to int.
			ctx.vecRegInt[0] = (int) (System.currentTimeMillis() / 1000L);
		} else repError(3328);
	}
	
	private final void browserCall(String cmd,int intParam,int strParam)
	{
		if (cmd.equalsIgnoreCase("browser.open"))
		{
			// When the no-native-prompt option is set, the URL opens in WebKitDialog. Otherwise a
			// confirmation dialog is shown, and its OK action runs an OpenNativeBrowserTask.
			if(OptionFlag.IsNoNativePrompt())
			{
				WebKitDialog.Show(ctx.vecRegStr[strParam], parent.getPid(), ctx.vecRegInt[intParam]);
			}
			else
			{
				ConfirmWrapper toConfirm = new ConfirmWrapper();
				toConfirm.title = TSLProxy.trans("Confirm");
				toConfirm.message = TSLProxy.trans("Please note that you are now leaving this application and Mobile Internet charges will apply.");
				OpenNativeBrowserTask task = new OpenNativeBrowserTask(parent.getPid(), 
					ctx.vecRegInt[intParam], ctx.vecRegStr[strParam]);
				toConfirm.okTaskId = task.getId();
				CMDWrapper.showConfirmDialog(toConfirm, 0 );
			}
		}else if(cmd.equalsIgnoreCase("browser.close"))
		{
			WebKitDialog.close();
		}else repError(UNKNOWN_INSTRUCTION);
	}
	
	private final void historyCall(String cmd,int intParam,int strParam)
	{
		if(cmd.equalsIgnoreCase("history.back"))
		{
			int steps = ctx.vecRegInt[intParam];
			int refreshAfterBack = ctx.vecRegInt[intParam+1];
			// Builds a tab-separated local:GoBack command with the step count and refresh flag
			// from two consecutive integer registers.
			CommandProxy.executeCmd(0, "local:GoBack?times="+steps+"\tdoRefreshAfter="+refreshAfterBack,
								null, 0);
		}else if(cmd.equalsIgnoreCase("history.close"))
		{
			int refreshAfterBack = ctx.vecRegInt[intParam];
			// The close commands take their refresh flag from intParam.
			CommandProxy.executeCmd(0,"local:Close?doRefreshAfter="+refreshAfterBack, null, 0);
		}
		else if(cmd.equalsIgnoreCase("history.closeAll"))
		{
			int refreshAfterBack = ctx.vecRegInt[intParam];
			CommandProxy.executeCmd(0,"local:CloseAll?doRefreshAfter="+refreshAfterBack, null, 0);
		}

	}
	
	/**
	 * Logs the status word, the failing instruction, the register dump and the process dump in one
	 * message.
	 */
	private final void dump() {
		StringBuffer buf = new StringBuffer();
		buf.append("[MoScript Thread]--Status : ").append(iStatus).append("\n");
		// execute advanced the pointer before running the failing instruction, so that instruction
		// sits at insPtr - 1.
		MoInstruct ins = parent.pIns[ctx.insPtr - 1];
		buf.append("[MoScript Thread]--IP : ").append(ctx.insPtr - 1).append(",")
			.append(ins.toStr()).append("\n");

		buf.append(ctx.dump());
		buf.append(parent.dump());

		MoLog.i(selfTag, buf.toString());
	}

	private final void finish() {
		// parent is null after stop() or clear(), and then there is nothing to detach.
		if (parent != null) parent.rmThread(this);
	}
}
