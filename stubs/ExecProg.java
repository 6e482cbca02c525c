import matrix.db.Context;

/**
 * Stand-in for the server's part of running a program object by name: it connects as the
 * administrator, makes the program object with the arguments, calls its mxMain and shuts the
 * context down.
 */
public class ExecProg {
    private static final String ADMINISTRATOR = "admin";

    public static void main(String[] args) throws Exception {
        Context context = new Context("");
        context.setUser(ADMINISTRATOR);
        context.connect();
        try {
            new VPLMJProductStatistics_mxJPO(context, args).mxMain(context, args);
        } finally {
            context.shutdown();
        }
    }
}
