package beldetia.marvin.util;

/**
 * A module loaded by name; its functions are called through modfunc.
 */
public abstract class MarvinModule {

	/** The module class of that name in this package, null when there is none. */
	public static Object load(String name, Object arg) {
		try {
			// The name is relative to this package: "MChart" loads beldetia.marvin.util.MChart.
			// The class needs an accessible no-argument constructor.
			return Class.forName(MarvinModule.class.getPackage().getName() + "." + name)
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			// A missing class or a failing constructor both give null.
			return null;
		}
	}

	/** Calls the function named by args[0] with the other elements as arguments. */
	public abstract Object modfunc(Object[] args);
}
