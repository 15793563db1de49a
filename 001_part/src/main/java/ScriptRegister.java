import java.util.Vector;

/**
 * The state ControlOps#4 works on (Context.cpu, stack, memory; what its flags stand for is not shown by any caller):
 * a register counts pushes less pops, and the stack and memory logs keep the register's count when it is added.
 */
public final class ScriptRegister {
    public ScriptRegister register;
    public int level;
    public final Vector readings = new Vector();

    public final void push() {
        level++;
    }

    public final void pop() {
        level--;
    }

    public final void add(ScriptRegister from) {
        readings.addElement(new Integer(from.level));
    }
}
