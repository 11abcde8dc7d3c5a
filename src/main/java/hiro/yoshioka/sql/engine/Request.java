/*
 * Carries one SQL operation through a fixed lifecycle. The operation runs either inline through
 * execute or on its own thread through start and run. execute looks up the ITransactionSQL for
 * this request's connection properties in the SQLServerThread singleton and calls pre on the
 * listeners. It then builds one JavaScript engine per interceptor script, calls before, hands
 * itself to doOperation, and finally calls endOperation, after and done. A Throwable from
 * doOperation is stored rather than rethrown, and subclasses fill in the empty hooks.
 */
package hiro.yoshioka.sql.engine;

import hiro.yoshioka.sql.IRequestListener;
import hiro.yoshioka.sql.ITransactionSQL;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.util.FileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends Thread {

    /**
     * Names under which createScriptEngines puts values into each engine: FILE_NAME holds the
     * script's own file name, FILES holds every interceptor file in order, and LOG holds this
     * request's logger.
     */
    public static enum SCRIPTING_CONST {
        FILE_NAME, FILES, LOG;
    }

    /**
     * Phase values held in fFase. execute sets EXECUTE just before doOperation and DONE just
     * before done.
     */
    public static final int DONE = 2;
    public static final int PRE = 0;
    public static final int EXECUTE = 1;
    public final SQLOperationType operation;
    /**
     * Stays PRE when execute returns early because no ITransactionSQL is mapped.
     */
    int fFase = PRE;
    /**
     * Throwable caught from doOperation; it stays null on success and is read by hasException and
     * getException.
     */
    Throwable e;
    private ClassLoader scriptLoader;
    /**
     * Interceptor script files in the order added; engines[i] is built from element i.
     */
    List<File> interceptorsList;
    /**
     * A set, so adding the same jar twice gives one URL; execute builds a URLClassLoader from it
     * around script setup and again around after.
     */
    Set<URL> externalJarSet;
    List<IRequestListener> fListener;
    /**
     * Holds what doOperation returned. On a fresh request it stays false when doOperation throws,
     * because the assignment is skipped.
     */
    public boolean result;
    protected ConnectionProperties properties;
    protected Log log = LogFactory.getLog(getClass());
    /**
     * Null until execute has run createScriptEngines; only before, after and later hooks see it
     * filled.
     */
    protected ScriptEngine[] engines;

    /**
     * Zero-length array shared by all requests without interceptors, so execute's length checks
     * skip before and after.
     */
    protected static final ScriptEngine[] EMPTY_ENGINES = new ScriptEngine[0];

    /**
     * Leaves properties null, as for the server's sentinel request, which is never executed.
     */
    public Request(SQLOperationType oprType) {
        this.operation = oprType;
    }

    public Request(SQLOperationType oprType, ConnectionProperties properties) {
        this.operation = oprType;
        this.properties = properties;
    }

    public void addInterceptor(File script) {
        if (interceptorsList == null) {
            interceptorsList = new ArrayList<>();
        }
        interceptorsList.add(script);
    }

    /**
     * A file whose URL cannot be formed is left out without any error reaching the caller.
     */
    public void addExternalJar(File externalJarFile) {
        if (externalJarSet == null) {
            externalJarSet = new HashSet<URL>();
        }
        try {
            externalJarSet.add(externalJarFile.toURL());
        }
        catch (MalformedURLException e) {

        }

    }

    public static void main(String[] args) {
        Thread currentThread = Thread.currentThread();
        currentThread.getContextClassLoader();

        File ff = new File("/Users/someuser/tmp/piyo.jar");
        URLClassLoader loader = null;
        try {
            loader = new URLClassLoader(new URL[] { ff.toURL() });
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        currentThread.setContextClassLoader(loader);
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName("JavaScript");
        try {
            engine.eval("print('hoge  ');");
            engine.eval("print('piyo  ');");
            engine.eval("print('' + new Packages.piyo.PiyoPiyo() );");
        }
        catch (ScriptException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by execute while the external-jar loader, if any, is the context class loader, which
     * the no-argument ScriptEngineManager uses to find engines. Each interceptor gets a fresh
     * manager and engine, so scripts share no global state. The three SCRIPTING_CONST values are
     * put only after eval, so top-level script code cannot see them, but functions it defines and
     * that run later can. Any exception is logged as fatal, and later scripts still load.
     */
    protected void createScriptEngines() {
        if (interceptorsList == null) {
            engines = EMPTY_ENGINES;
        }
        else {
            engines = new ScriptEngine[interceptorsList.size()];
            for ( int i=0; i<interceptorsList.size(); i++ ) {
                ScriptEngineManager manager = new ScriptEngineManager();
                engines[i] = manager.getEngineByName("JavaScript");
                try {
                    engines[i].eval(FileUtil.getText(interceptorsList.get(i)));
                    engines[i].put(SCRIPTING_CONST.FILE_NAME.name(),  interceptorsList.get(i).getName());
                    engines[i].put(SCRIPTING_CONST.FILES.name(),  interceptorsList.toArray( new File[interceptorsList.size()] ) );
                    engines[i].put(SCRIPTING_CONST.LOG.name(),  log );
                }
                catch ( Exception e) {
                    log.fatal(e);
                }
            }
        }
    }

    public void addListener(IRequestListener listerner) {
        if (fListener == null) {
            fListener = new ArrayList<>();
        }
        fListener.add(listerner);
    }

    public int getFase() {
        return fFase;
    }

    public String toString() {
        return getClass().getName() + super.toString();
    }

    public Throwable getException() {
        return e;
    }

    public boolean hasException() {
        if (e != null) {
            return true;
        }
        return false;
    }

    /**
     * Thread entry point. SQLServerThread calls start for every operation except CONNECT, so those
     * requests execute on their own thread.
     */
    public void run() {
        this.execute();
    }

    /**
     * Forwards to each listener in order. Unlike pre, a listener's exception is not caught, so it
     * stops the loop and reaches the caller; subTask and worked behave the same way.
     */
    public void begtinTask(String taskName, int row) {
        if (fListener != null) {
            Iterator<IRequestListener> ite = fListener.iterator();
            while (ite.hasNext()) {
                IRequestListener obj = ite.next();
                obj.begtinTask(taskName, row);
            }
        }
    }

    public void subTask(String subTaskName) {
        if (fListener != null) {
            Iterator<IRequestListener> ite = fListener.iterator();
            while (ite.hasNext()) {
                IRequestListener obj = ite.next();
                obj.subTask(subTaskName);
            }
        }
    }

    public void worked(int i) {
        if (fListener != null) {
            Iterator<IRequestListener> ite = fListener.iterator();
            while (ite.hasNext()) {
                IRequestListener obj = ite.next();
                obj.worked(i);
            }
        }
    }

    /**
     * A listener's exception is printed, and the loop goes on to the next listener.
     */
    public void pre() {
        if (fListener != null) {
            for (IRequestListener listener : fListener) {
                try {
                    System.out.println("listener=" + listener);
                    listener.called_pre(this, this.operation);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false at once when the server has no ITransactionSQL for these properties; in that
     * case no listener is called and the phase stays PRE. Otherwise it returns result after done
     * has run.
     */
    public final boolean execute() {
        ITransactionSQL sql = SQLServerThread.getSQLServer().getTransactionSQL(this.properties);
        if (sql == null) {
            this.log.debug("cant execute sql request");
            return false;
        }
        pre();

        // standby scripting engine
        Thread currentThread = Thread.currentThread();
        // Saved so the context class loader can be put back after script setup and again after the
        // after hook. This matters because the same thread may go on to run other requests.
        ClassLoader originalLoader = currentThread.getContextClassLoader();
        if ( externalJarSet != null && externalJarSet.size() > 0 ) {
            ClassLoader extLoader;
            try {
                // The external-jar loader, whose parent is the system class loader, is the context
                // loader only for createScriptEngines and before. If it cannot be built, the
                // original loader stays in place.
                extLoader = new URLClassLoader(externalJarSet.toArray( new URL[externalJarSet.size()] ));
                currentThread.setContextClassLoader(extLoader);
            }
            catch (Exception e) {
                //none
            }
        }
        createScriptEngines();
        // before runs whenever at least one interceptor was added, even if its engine failed to
        // load.
        if (engines.length > 0) {
            before();
        }
        currentThread.setContextClassLoader(originalLoader);

        try
        {
            fFase = EXECUTE;
            // fFase is EXECUTE for the whole doOperation call, and doOperation receives this
            // request itself.
            result = sql.doOperation(this.operation, this);
        }
        catch (Throwable e)
        {
            this.log.fatal("Operation error", e);
            // For a chained SQLException, only the first exception and its next link are logged.
            if (e instanceof SQLException) {
                SQLException e2 = ((SQLException) e).getNextException();
                if (e2 != null) {
                    this.log.fatal("Operation error", e2);
                }
            }
            this.e = e;
        }
        // endOperation runs whether or not doOperation threw; after a throw it receives result's
        // earlier value.
        endOperation(result);

        // A second URLClassLoader is built for after, so after sees classes through a different
        // loader than before did.
        if (engines.length > 0) {
            if ( externalJarSet != null && externalJarSet.size() > 0 ) {
                ClassLoader extLoader;
                try {
                    extLoader = new URLClassLoader(externalJarSet.toArray( new URL[externalJarSet.size()] ));
                    currentThread.setContextClassLoader(extLoader);
                }
                catch (Exception e) {
                    //none
                }
            }
            after();
            currentThread.setContextClassLoader(originalLoader);
        }

        // DONE is set before listeners are told, so getFase returns DONE inside called_done.
        fFase = DONE;
        done();
        return result;
    }

    /**
     * Hook called after doOperation whether or not it threw; the default does nothing.
     */
    protected void endOperation(boolean operationResult) {
        // none
    }

    /**
     * Hook for interceptor scripts, called before doOperation only when engines is non-empty, with
     * the external-jar loader as context loader.
     */
    protected void before() {
        // none
    }

    /**
     * Hook called after endOperation under the same conditions as before.
     */
    protected void after() {
        // none
    }

    /**
     * Extra argument for called_done; done computes it once and passes the same object to every
     * listener.
     */
    protected Object getDoneArgObject() {
        return null;
    }

    /**
     * Listener exceptions are not caught, so one failure skips the later listeners and propagates
     * out of execute.
     */
    public void done() {
        if (fListener != null) {
            Object o = getDoneArgObject();
            Iterator<IRequestListener> ite = fListener.iterator();
            while (ite.hasNext()) {
                IRequestListener obj = ite.next();
                obj.called_done(this, this.operation, this.properties , o);
            }
        }
    }

    public ConnectionProperties getConnectionProperties() {
        return this.properties;
    }
}
