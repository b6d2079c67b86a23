/*
 * Connects a host script engine, reached by reflection on the parent object, to an embedded
 * Node.js runtime driven through JNI native methods. Init must run first: it stores the context
 * and parent, reads the options and loads the native libraries. CallPlugin then routes string
 * commands from a Bundle to start Node, run files or snippets, install modules and register
 * callback names. Native code reports back through OnOutput, OnError and OnExec, where the _READY_
 * and _DONE_ markers set the status flags and fire callbacks. Two optional local sockets, index 0
 * for the command pipe and 1 for the user pipe, carry raw messages, and a polling thread forwards
 * user-pipe reads to OnMessage.
 */
package io.lordefen.plugins.user;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

import org.json.JSONObject;

public class Node {
    private Context m_ctx;

    /**
     * Volatile because OnReady and OnDone write these flags from whatever thread delivers Node
     * output, while IsReady and IsDone read them through CallPlugin.
     */
    private volatile boolean m_IsDone;
    private volatile boolean m_IsReady;
    private boolean m_isIDE;
    /**
     * Lowercased option text, kept because Start also passes it to Node as the last script
     * argument.
     */
    private String m_options;

    /**
     * Host object and the three reflected methods on it, all set in Init; every call back into the
     * script side goes through them.
     */
    private Object m_parent;
    private Method m_callscript;
    private Method m_execscript;
    private Method m_exec;

    private boolean m_usePipes = false;
    /**
     * Static, so in the whole process only the first Start call launches Node, even across
     * separate Node instances.
     */
    public static boolean _startedNodeAlready = false;
    private boolean m_debug = false;
    private boolean m_legacy = false;
    private boolean m_noThread = false;
    /**
     * Per-instance flag, set only after all three libraries load.
     */
    private boolean m_libsLoaded = false;
	private boolean m_forceESM = false;

    // Events
    private String m_OnReady;
    /**
     * Each holds a script function name (null means none set) that is placed in the "cmd" entry of
     * a Bundle passed to CallScript.
     */
    private String m_OnDone;
    private String m_OnOutput;
    private String m_OnError;
    private String m_OnMessage;
    
    /**
     * Two slots per array: index 0 is the command pipe and index 1 the user pipe, as chosen in
     * openMsgPipe and sendPipeMsg.
     */
    private LocalSocketAddress[] m_clientAddress = new LocalSocketAddress[2];
    private LocalSocket[] m_clientSocket = new LocalSocket[2];
    private OutputStream[] m_os = new OutputStream[2];
    private InputStream[] m_is = new InputStream[2];

    public static String TAG = "NxtNode";
    /**
     * Returned by GetVersion as Float.toString, giving "1.3".
     */
    public static float VERSION = 1.3f;

    public Node() {
        Log.d(TAG, "Creating plugin object");
    }

    /**
     * Options match by substring, so "Debug,ESM" lowercases to "debug,esm" and sets m_debug and
     * m_forceESM. A null options string or a parent lacking any reflected method throws, and the
     * catch only logs it, leaving later steps undone.
     */
    public void Init(Context ctx, Object parent, String options) {
        try {
            Log.d(TAG, "Initialising plugin object");

            m_ctx = ctx;
            m_parent  = parent;

            //options: legacy, pipes, nothread, esm, debug
            Log.d(TAG, " options:" + options);
            m_options = options.toLowerCase();
            if (m_options.contains("legacy")) m_legacy = true;
            if (m_options.contains("pipes")) m_usePipes = true;
            if (m_options.contains("nothread")) m_noThread = true;
            if (m_options.contains("esm")) m_forceESM = true;
            if (m_options.contains("debug")) m_debug = true;
            
            Log.d(TAG, "Getting CallScript method");
            Class<?> cls = parent.getClass();
            m_callscript = cls.getMethod("CallScript", Bundle.class);
     		m_execscript = cls.getMethod("ExecScript", String.class);
            m_exec = cls.getMethod("Exec", String.class,String.class,Boolean.class);

	        if (!m_libsLoaded) {
            	String arch;
            	
            	Log.d(TAG, "arch: " + System.getProperty("os.arch"));
	            // Any os.arch other than exactly "aarch64" falls back to the armeabi-v7a library
	            // folder.
	            if(System.getProperty("os.arch").equals("aarch64")) {
	            	arch ="arm64-v8a";
	            } else {
	            	arch = "armeabi-v7a";
	            }
            	
                // Libraries come from the app-private "Plugins" directory under node/<arch>/; the
                // native methods below can only be bound once these loads succeed.
                String dir = m_ctx.getDir("Plugins", Context.MODE_PRIVATE).getAbsolutePath();

                System.load(dir + "/node/"+arch+"/libc++_shared.so");
                System.load(dir + "/node/"+arch+"/libnode.so");
                System.load(dir + "/node/"+arch+"/libnative-lib.so");         
            	// Set only after all three loads succeed, so a failed load leaves it false and a
            	// later Init tries again.
            	m_libsLoaded = true;
	        }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to Initialise plugin!", ex);    
        }
    }

    public void Release() {}

    /************************************
                 PRIVATE
    *************************************/
    private void CallScript(Bundle b) {
        // Exceptions from the reflective call, including ones thrown inside the host method, are
        // logged and swallowed.
        try {
            m_callscript.invoke(m_parent,b);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to call script function!", ex);    
        }
    }
    
    private void ExecScript(String js) {
        try {
            m_execscript.invoke(m_parent,js);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to execute script!", ex);    
        }
    }

    /**
     * Returns the host's String result, or null when the reflective call fails.
     */
    private String Exec(String id, String params, boolean waitForResult) {
        try {
            return (String)m_exec.invoke(m_parent,id,params,waitForResult);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to exec code!", ex);   
            return null; 
        }
    }

    /************************************
            Message Handling
    *************************************/

	// Implemented in core (JNI)

	public native Integer setEnv(String name, String value);
    public native String getEnv(String name);
	/**
	 * The second argument is a label: the file path for Run, otherwise "Execute", "Event" or
	 * "Install".
	 */
	public native void runJS(String js, String context);
	public native Integer startNodeWithArguments(String[] arguments, boolean useLegacyPipes);

    /**
     * Only IsDone, IsReady, GetEnv and GetVersion return a value; every other command, an unknown
     * command, or a failure returns null. A missing "cmd" throws on equals and is logged by the
     * catch. For example, "IsReady" before Node prints _READY_ gives "false".
     */
    public String CallPlugin(Bundle b, Object obj) {
        String cmd = b.getString("cmd");

        try {
            if (cmd.equals("SendMsg")) {
                SendMsg(b);
            } else if (cmd.equals("SendPipeMsg")) {
                SendPipeMsg(b);
            } else if (cmd.equals("IsDone")) {
                return (m_IsDone)? "true":"false";  
            } else if (cmd.equals("IsReady")) {
                return (m_IsReady)? "true":"false";  
            } else if (cmd.equals("Start")) {
                Start(b);
            } else if (cmd.equals("Run")) {
                Run(b);    
            } else if (cmd.equals("Exec")) {
                Execute(b);
            } else if (cmd.equals("Install")) {
                Install(b);
            } else if (cmd.equals("SetEnv")) {
                SetEnv(b);
            } else if (cmd.equals("GetEnv")) {
                return GetEnv(b);
            } else if (cmd.equals("GetVersion")) {
                return GetVersion(b);
            }  else if (cmd.equals("SetOnReady")) {
                SetOnReady(b);
            } else if (cmd.equals("SetOnDone")) {
                SetOnDone(b);
            } else if (cmd.equals("SetOnOutput")) {
                SetOnOutput(b);
            } else if (cmd.equals("SetOnError")) {
                SetOnError(b);
            } else if (cmd.equals("SetOnMsg")) {
                SetOnMsg(b);
            } else if (cmd.equals("OpenMsgPipe")) {
                OpenMsgPipe(b);
            } else if (cmd.equals("CloseMsgPipe")) {
                CloseMsgPipe(b);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Plugin command failed!", ex);    
        }

        return null;
    }

    public Object CreateObject(Bundle b) {
        b.getString("type");
        return null;     
    }

    /************************************
            Functions
    *************************************/

    private String GetVersion(Bundle b) {
        return Float.toString(VERSION);
    }
    
    /**
     * Reads the callback name from "p1"; a missing key stores null, which turns the callback off.
     * The next four setters work the same way.
     */
    public void SetOnReady(Bundle b) { 
        try {
            m_OnReady = b.getString("p1");
        } catch (Exception ex) {
        }
    }

    public void SetOnDone(Bundle b) { 
        m_OnDone = b.getString("p1");
    }

    public void SetOnOutput(Bundle b) { 
        m_OnOutput = b.getString("p1");
    }

   public void SetOnError(Bundle b) {
        m_OnError = b.getString("p1");
    }

    public void SetOnMsg(Bundle b) {
        m_OnMessage = b.getString("p1");
    }

	public void server() {}
	
    // Called from core (JNI)
    public void OnOutput(String msg) {
    	// Markers are matched as prefixes, so "_DONE_ extra" still counts as done. An exception
    	// from OnReady, such as a failed pipe connect, ends here and is only logged.
    	try {
            if (msg.startsWith("_READY_"))
                OnReady();
            else if (msg.startsWith("_DONE_"))
                OnDone();
            else if (m_OnOutput != null) {
                Log.d(TAG, "calling OnOutput");
                Bundle b = new Bundle();
                b.putString("cmd", m_OnOutput);
                // The "json:" prefix goes on every forwarded line in OnOutput, OnError and
                // OnMessage alike.
                b.putString("p1", "json:"+msg);
                CallScript(b);
            } else {
                // With no callback set, output goes to the host's Exec with id "#" and form-feed
                // separated fields, without waiting for a result.
                Exec("#","_Log(\f'"+msg+"'",false);
            }
        } catch (Exception ex) {
            Log.e(TAG, "OnOutput failed:", ex);
        }
    }

    // Called from core (JNI)
    public void OnError(String msg) {
        try {
            if (m_OnError != null) {
                Log.d(TAG, "calling OnError");
                Bundle b = new Bundle();
                b.putString("cmd", m_OnError);
                b.putString("p1", "json:"+msg);
                CallScript(b);
            } else {
                // Fallback error report through Exec, with -1 and an empty string as the extra
                // form-feed separated fields.
                Exec("#","_Err(\f'"+msg+"'\f-1\f'')",false);
            }
        } catch (Exception ex) {
            Log.e(TAG, "OnError failed:", ex);
        }
    }

    // Called from core (JNI)
    public String OnExec(String id, String cmds, boolean wait) {
        try {
            return Exec(id, cmds, wait);
        } catch (Exception ex) {
            Log.e(TAG, "OnExec failed:", ex);
            return null;
        }
    }

    /**
     * Fed by the AutoRead thread; when no callback is set, the message is dropped.
     */
    public void OnMessage(String msg) {
        if (m_OnMessage != null) {
            Bundle b = new Bundle();
            b.putString("cmd", m_OnMessage);
            b.putString("p1", "json:"+msg);
            CallScript(b);
        }
    }

    public void OnReady() throws Exception {
        Log.d(TAG, "OnReady");
        // Set before the pipe is opened, so if the connect throws, IsReady still reports true
        // while the OnReady callback is skipped.
        m_IsReady = true;

        if (m_usePipes || m_legacy) {
            // Opens the user pipe (index 1), which also starts AutoRead, then writes "_OPEN_" on
            // it.
            openMsgPipe(false);
            sendPipeMsg("_OPEN_",false);
        }

        if (m_OnReady != null) {
            Log.d(TAG, "calling m_OnReady");
            Bundle b = new Bundle();
            b.putString("cmd", m_OnReady);
            CallScript(b);
        }
    }

    public void OnDone() {
        Log.d(TAG, "OnDone");
        // Marked done by any line starting with _DONE_, which Run, Execute(Bundle) and SendMsg
        // append to their scripts.
        m_IsDone = true;
        if (m_OnDone != null) {
            Log.d(TAG, "calling m_OnDone");
            Bundle b = new Bundle();
            b.putString("cmd", m_OnDone);
            CallScript(b);
        }
    }

    private void CopyFile(String src, String dst, boolean overwrite) {
        Log.d(TAG, "CopyFile"+src+"->"+dst);
        try {
        	// Deletes an existing target before copying when overwrite is set.
        	if (overwrite) {
        		File file = new File(dst);
        		if (file.exists()) file.delete();
        	}
            FileInputStream inStream = new FileInputStream(src);
            FileOutputStream outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Copies the whole file in one transferTo call; errors are only printed, so Start goes
            // on using the target path either way.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inStream.close();
            outStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
    }

    //Initialise NodeJS with the given script
    private void Start(Bundle b) {
        Log.d(TAG, "Starting NodeJS...");
        // Reset here and set true again only when Node prints _READY_.
        m_IsReady = false;

        // p1 is the script path, p2 an optional NODE_PATH value, and p3 marks IDE mode, which
        // picks the command pipe name.
        String script = b.getString("p1");
        String node_path = b.getString("p2");
        m_isIDE = b.getBoolean("p3");
        
        String privNodeDir = m_ctx.getDir("node", Context.MODE_PRIVATE).getAbsolutePath();
        String privDir = m_ctx.getDir("pipes", Context.MODE_PRIVATE).getAbsolutePath();
        // Same path that openMsgPipe(true) connects to, so the Java and Node sides meet on one
        // socket.
        String pipeName = privDir + ((m_isIDE)? "/node_ide" : "/node_cmd");

        if (m_forceESM) {
			// "/a/app.js" becomes "/a/app.mjs" and is copied; a name without ".js" stays as it is
			// and nothing is copied.
			String tmpScript = script.replace(".js",".mjs");
            if (!tmpScript.equals(script)) CopyFile(script,tmpScript,true);
			script = tmpScript;
        }

        // The legacy form has six entries with the pipe name at index 3; the other has five, so
        // script arguments shift by one between the modes.
        String[] args = (m_legacy)?  
            new String[] {"node", "--no-deprecation",  script, pipeName, privNodeDir, m_options} :
            new String[] {"node", "--no-deprecation",  script, privNodeDir, m_options};
        
        Log.d(TAG, "node script: " + script);
        Log.d(TAG, "node paths: " + node_path);
        
        // Environment is set before launch so the Node process sees it; MSG_PIPE names the user
        // socket that openMsgPipe(false) connects to.
        setEnv("TMPDIR",m_ctx.getCacheDir().getAbsolutePath());

		setEnv("MSG_PIPE",privDir+"/node_usr");

   		if (node_path != null) setEnv("NODE_PATH",node_path);
        if (m_debug) setEnv("DEBUG","*");

        // start node server
        if (!_startedNodeAlready) {
            // Set before launching, so a later Start only resets flags and environment, even if
            // this launch failed.
            _startedNodeAlready = true;   

            //No Thread
            if (m_noThread) {
                // With "nothread", Node starts on the calling thread; otherwise a new thread is
                // used and its errors are logged.
                startNodeWithArguments(args, m_legacy);
            } else { 
                new Thread(new Runnable() {
                    public void run() {
                   		try {
		                    startNodeWithArguments(args, m_legacy);
                   		} catch (Exception ex) {
                            Log.e(TAG, "Node command failed!", ex);
                   		}
                    }
                }).start();
            }
        }
    }

    // Set Env Var
    public void SetEnv(Bundle b) {
        // Name and value go straight to the native setEnv with no checks.
        String name = b.getString("p1");
        String val = b.getString("p2");
        setEnv(name, val);
    }

    // Get Env Var
    public String GetEnv(Bundle b) {
        String name = b.getString("p1");
        return getEnv(name);
    }

    public void Run(Bundle b) {
        m_IsDone = false;

        String file = b.getString("p1");
        String id = b.getString("p2");
		// An empty or missing context id becomes "main".
		if (id==null || id.isEmpty()) id = "main";
		String newPaths = b.getString("p3");
		if (newPaths==null) newPaths = "";

        Log.d(TAG, "Run file: "+file); //DEBUG
        Log.d(TAG, "Run id: "+id); //DEBUG
        Log.d(TAG, "Run newPaths: "+newPaths); //DEBUG 
 
        // For "app.jsc", a sibling "app.js" is run instead when it exists; otherwise the compiled
        // file is loaded through bytenode.
        if (file.endsWith(".jsc")) {
            String orig = file.replace(".jsc",".js");
            if (new File(orig).exists()) file = orig;
            // JSONObject.quote turns each value into a quoted, escaped string literal so it can be
            // spliced into the JavaScript source.
            String js = "require('bytenode'); require("+JSONObject.quote(file)+");";
            // The trailing console.log('_DONE_') comes back through OnOutput and triggers OnDone.
            runJS("__ctxId="+JSONObject.quote(id)+"; __exec("+JSONObject.quote(js)+","+JSONObject.quote(file)+","+JSONObject.quote(newPaths)+"); console.log('_DONE_');",file);
        } else {
            runJS("__ctxId="+JSONObject.quote(id)+"; __exec(__fs.readFileSync("+JSONObject.quote(file)+"),"+JSONObject.quote(file)+","+JSONObject.quote(newPaths)+"); console.log('_DONE_');",file);
        }
    }

    //Execute JS code snippet
    public void Execute(Bundle b) {
        m_IsDone = false;

        String js = b.getString("p1");
        String id = b.getString("p2");
		if (id==null || id.isEmpty()) id = "main";
        
        Log.d(TAG, "Exec id: "+id); //DEBUG
        
        //js arrives Base64 encoded
        runJS("__ctxId="+JSONObject.quote(id)+"; __exec(atob2(\""+js+"\")); console.log('_DONE_');","Execute");
    }

   //Execute direct - internal
    public void Execute(String js) {
        // Runs the code as given, with no context id and no _DONE_ marker, so m_IsDone is left
        // unchanged.
        runJS(js,"Event");
    }

    //Install a module
    public void Install(Bundle b) {
		m_IsDone = false;

        String name = b.getString("p1");
        String dir = b.getString("p2");

        Log.d(TAG, "dir: " + dir);
        
        // Installs always run in the "main" context.
        runJS("__ctxId='main'; _installModule("+JSONObject.quote(name)+","+JSONObject.quote(dir)+");","Install");
    }

    // Plugin cmd
    public void SendMsg(Bundle b) throws IOException {
        m_IsDone = false;

        String msg = b.getString("p1");
        b.getBoolean("p2");
        
        Log.d(TAG, "SendMsg: "+msg); //DEBUG

        // Hands the message to parent.onMessage inside Node, then marks done.
        runJS("parent.onMessage("+JSONObject.quote(msg)+"); console.log('_DONE_');","Event");
    }

    /************************************
            Message Pipe Stuff
    *************************************/

    public void OpenMsgPipe(Bundle b) throws IOException {
        // p1 true selects the command pipe (index 0), false the user pipe (index 1).
        boolean isCmd = b.getBoolean("p1");

        openMsgPipe(isCmd);
    }

    private void openMsgPipe(boolean isCmd) throws IOException {
        int id = (isCmd)? 0:1;
        // Read timeout in milliseconds, applied after connecting.
        int timeOut = 1000;

        // Connects only when the slot is empty, not connected or closed, so repeated opens on a
        // live pipe do nothing.
        if (m_clientSocket[id] == null || !m_clientSocket[id].isConnected() || m_clientSocket[id].isClosed()) {
            String privDir = m_ctx.getDir("pipes", Context.MODE_PRIVATE).getAbsolutePath();  

            // Command pipe names match Start's pipeName; the user pipe name matches MSG_PIPE.
            final String sockName = privDir+((isCmd)? ((m_isIDE)? "/node_ide":"/node_cmd"):"/node_usr");

            // An absolute path from getDir begins with "/", so the FILESYSTEM namespace is the
            // branch taken here.
            if (!sockName.startsWith("/")) {
                m_clientAddress[id] = new LocalSocketAddress(sockName, LocalSocketAddress.Namespace.ABSTRACT);
            } else {
                m_clientAddress[id] = new LocalSocketAddress(sockName, LocalSocketAddress.Namespace.FILESYSTEM);
            }

            Log.d(TAG, "Opening local pipe name="+sockName+" id="+id);

            m_clientSocket[id] = new LocalSocket();
            m_clientSocket[id].connect(m_clientAddress[id]);
            
            m_clientSocket[id].setSoTimeout(timeOut);

            m_os[id] = m_clientSocket[id].getOutputStream();
            m_is[id] = m_clientSocket[id].getInputStream();
            
            // Only the user pipe gets a reader thread.
            if (id == 1) AutoRead(); // Read Usr Pipe
        }
    }

    public void CloseMsgPipe(Bundle b) throws IOException {
        boolean isCmd = b.getBoolean("p1");
        int id = (isCmd)? 0:1;

        // Requires an earlier open on that slot; otherwise the null stream throws and CallPlugin
        // logs it. Closing the socket ends AutoRead's loop.
        m_os[id].close();
        m_clientSocket[id].close();
    }

    public void SendPipeMsg(Bundle b) throws IOException {
        m_IsDone = false;
        
        String msg = b.getString("p1");
        boolean isCmd = b.getBoolean("p2");
        
        sendPipeMsg(msg, isCmd);
    }

    private void sendPipeMsg(String msg, boolean isCmd) throws IOException {
        int id = (isCmd)? 0:1;

        Log.d(TAG, "Sending pipe message id="+id+" msg="+msg);

        // Writes the bytes in the platform default charset with no delimiter; an unopened slot
        // throws on the null stream.
        m_os[id].write(msg.getBytes());
        m_os[id].flush();
    }

    // Set up a watcher on the Usr pipe
    public void AutoRead() {
        // Polls available() until the user socket closes, reading at most 10240 bytes per read, so
        // a longer message reaches OnMessage in several pieces. Any exception ends the thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (m_clientSocket[1].isConnected() && !m_clientSocket[1].isClosed()) {
                    	if (m_is[1].available() > 0) {
	                        byte[] data = new byte[10240];
	                        int size = m_is[1].read(data);
	                        if (size > -1) {
	                            OnMessage(new String(data, 0, size));
	                        }
                        }
                    }
                }
                catch (Exception ex) {
                    Log.e(TAG, "Pipe read failed:", ex);
                }
            }
        }).start();
    }
    
}
