/*
 * Loads a compiled script from a resource and interprets it as a stack machine. The constructor
 * parses a header and a table of named entry points into an index, then sizes one int array
 * holding the globals followed by the operand stack and frames, and reset runs the "$INIT$"
 * script. callScript and callScriptArgs look an entry up by name and run execute until the
 * outermost script returns, reading the result from returnValue. Opcode 38 with operand 0xAAAA
 * hands three stack values to the host canvas, so setHost must be called before any script reaches
 * that call.
 */
package scripting;

import com.sellaza.games.Adventure.AdventureCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ScriptRunner {
	public int globalCount;
	/**
	 * Code offsets of each label, relative to codeStart; parallel to names.
	 */
	int[] entryPoints;
	StringBuffer[] names;
	Hashtable labels;
	/**
	 * Indices below globalCount+1 hold globals; the stack grows upward from there.
	 */
	public int[] memory;
	/**
	 * Shared by the frame pointers ENTER saves and the return addresses script calls push.
	 */
	int[] callStack;
	int callDepth;
	int sp;
	int frameBase;
	int returnValue;
	int pc;
	byte[] code;
	int labelCount;
	/**
	 * Offset of the first instruction after the label table; entry and jump offsets are added to
	 * it.
	 */
	int codeStart;
	AdventureCanvas host;

	public final void setHost(AdventureCanvas host) {
		this.host = host;
	}

	public ScriptRunner(String fileName) {
		code = readResource(fileName);
		int offset = 0;
		// header: label count at 4, global count at 6, label table from 8
		labelCount = readU16(4);

		globalCount = readU16(6);
		offset = 8;
		names = new StringBuffer[labelCount];
		entryPoints = new int[labelCount];
		for (int i = 0; i < labelCount; i++) {
			names[i] = new StringBuffer();

			// each entry: 16-bit code offset followed by a zero-terminated name
			entryPoints[i] = readU16(offset);
			offset++;
			while (true) {
				offset++;
				if (code[offset] == 0)
					break;
				names[i].append((char) (code[offset]));
			}
			offset++;
		}
		buildIndex(labelCount);
		// 4096 stack slots beyond the globals; the call stack has 4096 entries of its own.
		memory = new int[4096 + globalCount];
		callStack = new int[4096];
		codeStart = offset;
		// Runs "$INIT$", so construction throws if the script lacks that label.
		reset();
	}

	private void buildIndex(int labelCount) {
		labels = new Hashtable(labelCount);
		for (int i = 0; i < labelCount; i++) {
			// A repeated name overwrites the earlier entry, so the last label with that name wins.
			labels.put(names[i].toString(), new Integer(i));
		}
	}

	public final void reset() {
		for (int i = 0; i < memory.length; i++)
			memory[i] = 0;
		sp = 0;
		callDepth = 0;
		// Stack and first frame start one slot past the globals.
		sp = globalCount + 1;
		frameBase = globalCount + 1;
		callScript("$INIT$");
	}

	private int readU16(int offset) {
		int msb = code[offset] & 0xFF;
		int lsb = code[offset + 1] & 0xFF;
		// Big-endian: bytes 0x01 0x2C give 300.
		return (msb << 8) | lsb;
	}

	private int execute(int entelbroon) {

		// Counts nested script calls; execution ends when the outermost RETN brings it to 0.
		int depth = 1;
		pc = entelbroon;
		try {
			while (true) {
				switch (code[pc]) {
				case 0: { // 00 LOADA
					memory[sp] = memory[readU16(pc + 1)];
					sp++;
					pc += 3;
					break;
				}
				case 1: { // 01 LOADFV
					memory[sp] = memory[readU16(pc + 1) + frameBase];
					sp++;
					pc += 3;
					break;
				}
				case 2: { // 02 LOADI
					memory[sp - 1] = memory[memory[sp - 1]];
					pc++;
					break;
				}
				case 3: { // 03 LOADFI
					memory[sp - 1] = memory[frameBase + memory[sp - 1]];
					pc++;
					break;
				}
				case 4: { // 04 LOADC
					memory[sp] = readU16(pc + 1);
					sp++;
					pc += 3;
					break;
				}
				case 5: { // 05 STOREA
					sp--;
					memory[readU16(pc + 1)] = memory[sp];
					pc += 3;
					break;
				}
				case 6: { // 06 STOREFV
					sp--;
					memory[readU16(pc + 1) + frameBase] = memory[sp];
					pc += 3;
					break;
				}
				case 7: { // 07 STOREI
					memory[memory[sp - 1]] = memory[sp - 2];
					sp -= 2;
					pc++;
					break;
				}
				case 8: { // 08 STOREFI
					memory[memory[sp - 1] + frameBase] = memory[sp - 2];
					sp -= 2;
					pc++;
					break;
				}
				case 9: { // 09 LOADAI
					memory[sp] = memory[memory[sp]];
					pc++;
					break;
				}
				case 10: { // 0A LOADFV2
					sp++;
					memory[sp] = memory[readU16(pc + 1) + frameBase];
					pc += 3;
					break;
				}
				case 11: { // 0B LOADAI2
					memory[sp] = memory[memory[sp]];
					pc++;
					break;
				}
				case 12: { // 0C LOADFI2
					memory[sp] = memory[frameBase + memory[sp]];
					pc++;
					break;
				}
				case 13: { // 0D LOADC2
					sp++;
					memory[sp] = readU16(pc + 1);
					pc += 3;
					break;
				}
				case 14: { // 0E STOREA2
					memory[readU16(pc + 1)] = memory[sp];
					pc += 3;
					break;
				}
				case 15: { // 0F STOREI2
					memory[memory[sp]] = memory[sp];
					pc++;
					break;
				}
				case 16: { // 10 STOREFI2
					memory[memory[sp] + frameBase] = memory[sp];
					pc++;
					break;
				}
				case 17: { // 11 ADD
					memory[sp - 2] = memory[sp - 2] + memory[sp - 1];
					sp -= 1;
					pc++;
					break;
				}
				case 18: { // 12 SUB
					memory[sp - 2] = (memory[sp - 2] - memory[sp - 1]);
					sp -= 1;
					pc++;
					break;
				}
				case 19: { // 13 DIV
					// Divides the top value by the one beneath it, the reverse of SUB's order; a
					// zero divisor throws and is reported by the handler below.
					memory[sp - 2] = (memory[sp - 1] / memory[sp - 2]);
					sp -= 1;
					pc++;
					break;
				}
				case 20: { // 14 MULT
					memory[sp - 2] = (memory[sp - 2] * memory[sp - 1]);
					sp -= 1;
					pc++;
					break;
				}
				case 21: { // 15 OR
					memory[sp - 2] = (memory[sp - 2] | memory[sp - 1]);
					sp -= 1;
					pc++;
					break;
				}
				case 22: { // 16 AND
					memory[sp - 2] = (memory[sp - 2] & memory[sp - 1]);
					sp -= 1;
					pc++;
					break;
				}
				case 23: { // 17 XOR
					memory[sp - 2] = (memory[sp - 2] ^ memory[sp - 1]);
					sp -= 1;
					pc++;
					break;
				}

				case 24: { // 18 CNE
					// Comparisons replace the two operands with 1 or 0, e.g. CLT on 3 then 5
					// leaves 1.
					if (memory[sp - 2] != memory[sp - 1]) {
						memory[sp - 2] = 1;

					} else
						memory[sp - 2] = 0;
					sp -= 1;
					pc++;
					break;

				}
				case 25: { // 19 CEQ
					if (memory[sp - 2] == memory[sp - 1]) {
						memory[sp - 2] = 1;

					} else
						memory[sp - 2] = 0;
					sp -= 1;
					pc++;
					break;

				}
				case 26: { // 1A CLE
					if (memory[sp - 2] <= memory[sp - 1]) {
						memory[sp - 2] = 1;

					} else

						memory[sp - 2] = 0;
					sp -= 1;
					pc++;
					break;

				}
				case 27: { // 1B CLT
					if (memory[sp - 2] < memory[sp - 1]) {
						memory[sp - 2] = 1;

					} else

						memory[sp - 2] = 0;
					sp -= 1;
					pc++;
					break;

				}
				case 28: { // 1C CGE
					if (memory[sp - 2] >= memory[sp - 1]) {
						memory[sp - 2] = 1;

					} else

						memory[sp - 2] = 0;
					sp -= 1;
					pc++;
					break;

				}
				case 29: { // 1D CGT
					if (memory[sp - 2] > memory[sp - 1]) {
						memory[sp - 2] = 1;

					} else

						memory[sp - 2] = 0;
					sp -= 1;
					pc++;
					break;

				}
				case 30: { // 1E JT
					// pc moves past the operand first, so pc-2 addresses it; the condition is
					// popped and JT branches only on exactly 1.
					pc += 3;
					sp--;
					if (memory[sp] == 1)
						pc = readU16(pc - 2) + codeStart;
					break;
				}
				case 31: { // 1F JF
					pc += 3;
					sp--;
					if (memory[sp] == 0)
						pc = readU16(pc - 2) + codeStart;
					break;
				}
				case 32: { // 20 JUMP
					pc = readU16(pc + 1) + codeStart;
					break;
				}
				case 33: { // 21 INC
					memory[sp - 1]++;
					pc++;
					break;
				}
				case 34: { // 22 DEC
					memory[sp - 1]--;
					pc++;
					break;
				}
				case 35: { // 23 POPN
					sp -= readU16(pc + 1);
					pc += 3;
					break;
				}
				case 36: { // 24 ENTER (push frame)
					callStack[callDepth] = frameBase;
					callDepth++;
					callStack[callDepth] = (sp - 2);
					callDepth++;
					// Expects two counts on top: memory[sp-2] values below them become the frame
					// start, and memory[sp-1] is the frame size. With sp 20, memory[18] 2 and
					// memory[19] 5, frameBase becomes 16 and sp 21, i.e. frameBase + 5. The saved
					// sp is 18, so LEAVE drops the two counts.
					frameBase = sp - 2 - memory[sp - 2];
					sp = (sp + memory[sp - 1] - memory[sp - 2] - 2);
					pc++;
					break;
				}
				case 37: { // 25 LEAVE (pop frame)
					// Restores what ENTER saved; the two operand bytes are skipped unread.
					sp = callStack[callDepth - 1];
					frameBase = callStack[callDepth - 2];
					callDepth -= 2;
					pc += 3;
					break;
				}
				case 38: { // 26 EXCALL
					// The return address goes on the same call stack as ENTER's saved frames.
					callStack[callDepth] = pc + 3;
					callDepth++;
					int temp;
					// 0xAAAA calls back into the host with the top three stack values
					if ((temp = readU16(pc + 1)) == 0xAAAA) {
						// Host call: the top three values are passed and popped, the return
						// address is discarded and execution continues after the instruction.
						host.handleScriptEvent(memory[sp - 3], memory[sp - 2], memory[sp - 1], 0, 0, 0);
						sp -= 3;
						callDepth--;
						;
						pc = callStack[callDepth];
					} else {
						pc = readU16(pc + 1);
						pc += codeStart;
						depth++;

					}
					break;
				}
				case 39: { // 27 RETN
					// Only an inner return pops a return address; at depth 0 the loop ends with pc
					// still on the RETN.
					depth -= 1;
					if (depth != 0) {
						pc = callStack[callDepth - 1];
						callDepth -= 1;

					}
					break;

				}
				case 42: { // 2a retrn
					sp--;
					// The only opcode that sets returnValue, so a script that never runs it
					// returns whatever the previous call left.
					returnValue = memory[sp];
					pc++;
					break;
				}
				case 43: { // 2b aloadc1
					// Pushes its operand plus one.
					memory[sp] = (readU16(pc + 1) + 1);
					sp += 1;
					pc += 3;
					break;
				}

				}
				if (depth == 0)
					break;
			}
			;
		} catch (Exception e) {
			// Any failure, such as an index outside memory or a divide by zero, is rethrown with
			// the code length, pc, memory size, sp and the two bytes after pc.
			int temp = readU16(pc + 1);
			throw new RuntimeException("Ex:  " + code.length + " " + pc + " " + memory.length + " " + sp + " " + pc
					+ " " + temp);
		}
		return 0;
	}

	public final int callScript(String id) {

		Integer label;
		if ((label = ((Integer) labels.get(id))) != null)
			execute(entryPoints[label.intValue()] + codeStart);
		else
			throw new RuntimeException("Executing: " + id + " failed!");
		return returnValue;
	}

	public final int callScriptArgs(String id, int arg1, int arg2) {

		Integer label;
		if ((label = ((Integer) labels.get(id))) != null) {

			// Pushes the two arguments onto the stack before the script runs.
			memory[sp] = arg1;
			sp++;
			memory[sp] = arg2;
			sp++;
			execute(entryPoints[label.intValue()] + codeStart);
		} else
			throw new RuntimeException("Executing: " + id + " failed!");

		return returnValue;
	}

	private byte[] readResource(String name) {
		InputStream is = getClass().getResourceAsStream(name);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int fileByte = 0;
		try {
			// Reads one byte at a time; on a read error the partial data is dropped and null is
			// returned.
			while ((fileByte = is.read()) != -1)
				buffer.write(fileByte);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				buffer.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] data = buffer.toByteArray();
		try {
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

}
