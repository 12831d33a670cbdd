/*
 * Runs a small text shell over a Model tree: exec splits a line on single spaces, chooses the
 * command by its first word and returns all output as one string, and cmdLine feeds exec from
 * standard input. Across commands it keeps the current model, the current path _cwd (segments
 * joined by "."), named variables and an echo flag. Command paths are resolved relative to _cwd by
 * getPath, and words starting with "$" are substituted by evalPart. get, commit and create need a
 * ModelManager and replace the current model, which resets the path; unrecognised commands go to
 * the handleCommand hook.
 */
package com.dorvavia.model;

import com.dorvavia.model.manager.ModelManager;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command line exploring of Model tree.
 */
@PublicApi
public class CommandLineExplorer
{
    /**
     * setModel also resets the path to the root and takes the model's domain.
     */
    public CommandLineExplorer(Model model) {
        _model = model;
        setModel(model);
    }


    /**
     * Starts with no model, so model commands answer "No model!" until get or create loads one.
     */
    public CommandLineExplorer (ModelManager modelManager, ModelDomain modelDomain) {
        _modelManager = modelManager;
        _modelDomain  = modelDomain;
        _cwd          = "";
    }

    /**
     * The path always returns to the root for a new model. The previous domain is kept when the
     * model reports none.
     */
    public void setModel (Model model) {
        _model = model;
        _cwd  = "";
        if (_model.getModelDomain() != null) {
            _modelDomain = _model.getModelDomain();
        }
    }

    public String getPath() {
        return _cwd;
    }

    /**
     * Take command line, perform command and return results
     */
    public String exec (String line) {
        if (line == null) {
            return "ERROR: empty command line";
        }
        // split drops trailing empty parts but keeps inner and leading ones. For example, "" gives
        // [""] and " ls" gives ["", "ls"], and both fall through to help.
        String[] part = line.split(" ");
        StringBuffer buf = new StringBuffer();

        if (_echo) {
            buf.append(line);
            buf.append("\n");
        }

        // verbose counts "-l" flags seen so far, so "ls a -l b" lists a at 0 and b at 1. A count
        // above 1 makes listLong show internal entries.
        int verbose = 0;
        int pathCnt = 0;
        if ("ls".equals(part[0])) {
            if (part.length > 1) {
                for (int i=1; i<part.length; i++) {
                    if ("-l".equals(part[i])) {
                        verbose++;
                    }else {
                        String p = getPath(evalPart(part[i]));
                        list(p, buf, verbose);
                        pathCnt++;
                    }
                }
            }
            // With no path argument, the current path is listed.
            if (pathCnt == 0) {
                list(_cwd, buf, verbose);
            }
        }else
        if ("cd".equals(part[0])) {
            if (_model == null) {
                buf.append ("No model!");
            }else {
                if (part.length > 1) {
                    // Drops the last segment, so "a.b.c" becomes "a.b", and a single segment such
                    // as "a" (no separator) becomes the root "".
                    if ("..".equals(evalPart(part[1]))) {
                        int sepIndex = _cwd.lastIndexOf(_separatorChar);
                        if (sepIndex > 0) {
                            _cwd = _cwd.substring(0, sepIndex);
                        }else {
                            _cwd = "";
                        }
                    }else {
                        // The target is resolved relative to _cwd, and only a Model found there
                        // may become the new path.
                        String p = getPath(evalPart(part[1]));
                        Object obj = ModelPathUtil.get(_model, p, _separatorChar);
                        if (obj == null || !(obj instanceof Model)) {
                            buf.append ("cd " + evalPart(part[1]) + ": No such model + (" + obj + ")\n");
                        }else {
                            _cwd = getPath(evalPart(part[1]));
                        }
                    }
                }
                // A plain "cd" with no argument only reports the path. commit and create use it
                // this way through exec("cd").
                buf.append("Current path is '" + _cwd + "'");
                Object obj = ModelPathUtil.get(_model, _cwd, _separatorChar);
                if ((obj instanceof Model)) {
                    Model m = (Model) obj;
                    if (m != null && m.getModelType() != null)  {
                        buf.append(" [model.type=" + m.getModelType().getName() + "]");
                    }
                }else {
                    buf.append("Child at path " + _cwd + " + is not a Model (" + obj + ")");
                }
            }
        }else
        if ("cat".equals(part[0])) {
            if (part.length > 1) {
                if (_model == null) {
                    buf.append ("No model!");
                }else {
                    String p = getPath(evalPart(part[1]));
                    Object obj = ModelPathUtil.get(_model, p, _separatorChar);
                    if (obj != null) {
                        if ((obj instanceof Model)) {
                            // Models are printed through ModelUtil.toString. Any other value is
                            // shown with its class name.
                            ModelUtil.toString((Model) obj, true, 0, buf, 1, true, 1, null);
                        }else {
                            buf.append(obj + " [class=" + obj.getClass().getName() + "]");
                        }
                    }else {
                        buf.append ("NULL (at " + p + ")");
                    }
                }
            }
        }else
        if ("set".equals(part[0])) {
            if (_model == null) {
                buf.append ("No model!");
            }else {
                // With exactly one value word, evalPartObject keeps a variable's object as it is,
                // so "set a $m" can store a Model. With more words they are joined as one string,
                // so "set a hello world" stores "hello world". Fewer words do nothing.
                if (part.length == 3) {
                    String p = getPath(evalPart(part[1]));
                    Object v = evalPartObject(part[2]);
                    ModelPathUtil.set(_model, p, _separatorChar, v);
                }else
                if (part.length > 3) {
                    String p = getPath(evalPart(part[1]));
                    String vStr = evalPart(part, 2);
                    ModelPathUtil.set(_model, p, _separatorChar, vStr);
                }
            }
        }else
        if ("echo".equals(part[0])) {
            // An unset variable evaluates to null and appears as "null" in the joined text.
            String vStr = evalPart(part, 1);
            buf.append(vStr);
        }else
        if ("cmdecho".equals(part[0])) {
            _echo = ! _echo;
        }else
        if ("let".equals(part[0])) {
            // "let x" binds x to the current model, and "let x a b" binds x to the string "a b".
            // The variable name itself also goes through evalPart.
            if (part.length == 2) {
                if (_model == null) {
                    buf.append ("No model!");
                }else {
                    _variables.put(evalPart(part[1]), _model);
                }
            }else
            if (part.length > 2) {
                String vStr = evalPart(part, 2);
                _variables.put(evalPart(part[1]), vStr);
            }
        }else
        if ("get".equals(part[0])) {
            if (_modelManager == null) {
                buf.append ("No ModelManager");
            }else {
                if (part.length > 1) {
                    // The id text is run through getPath and then convertStringToId, which
                    // subclasses may override. Here that method returns the string unchanged.
                    String idStr = getPath(evalPart(part[1]));
                    Object id = convertStringToId(idStr);
                    try {
                        // The committable version of the model is preferred, and the plain model
                        // is used only when none exists.
                        Model m = _modelManager.getCommittableModel(id);
                        if (m == null) {
                            m = _modelManager.getModel(id);
                        }
                        if (m != null) {
                            setModel(m);
                            buf.append("Current path is '" + _cwd + "'");
                        }else {
                            buf.append("get failed for id=" + id);
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        buf.append(ex.getMessage());
                    }
                }
            }
        }else
        if ("commit".equals(part[0])) {
            if (_modelManager == null) {
                buf.append ("No ModelManager");
            }else {
                try {
                    // commitModel returns the id, which is used to reload the committed model and
                    // make it current.
                    Object id = _modelManager.commitModel(_model);
                    Model m = _modelManager.getCommittableModel(id);
                    if (m == null) {
                        m = _modelManager.getModel(id);
                    }
                    if (m != null) {
                        setModel(m);
                        buf.append(exec("cd"));
                    }
                    buf.append("Commit success, id=" + id);
                }catch (Exception ex) {
                    buf.append(ex.getMessage());
                }
            }
        }else
        if ("create".equals(part[0])) {
            if (_modelManager == null) {
                buf.append ("No ModelManager");
            }else {
                if (part.length >= 2) {
                    String typeName = evalPart(part[1]);
                    try {
                        // A registered type name wins. Otherwise the name is treated as a class
                        // name and a bean type is built from it, and a failed class lookup is
                        // reported through the catch.
                        ModelType mt = _modelDomain.getModelType(typeName);
                        if (mt == null) {
                            mt = _modelDomain.getOrCreateModelTypeBean(Class.forName(typeName), true);
                        }
                        if (mt == null) {
                            buf.append("Unknown ModelType " + typeName);
                        }else {
                            Model m = _modelManager.createModel(mt);
                            if (m != null) {
                                setModel(m);
                                buf.append(exec("cd"));
                            }else {
                                buf.append("Model create failed for type " + mt);
                            }
                        }
                    }catch (Exception ex) {
                        buf.append(ex);
                    }
                }else {
                    buf.append("create <modelType>");
                }
            }
        }else
        if ("help".equals(part[0]) || part[0].length() == 0) {
            buf.append("get <cid>          get model with given id\n");
            buf.append("create <className> create pojo, create model on pojo\n");
            buf.append("commit             save model to persistent storage\n");
            buf.append("cat <path>         type value at path in model\n");
            buf.append("cd <path           change current place in model\n");
            buf.append("set <path> <value> set attribute in model\n");
            buf.append("let <var> <value>  set variable to value\n");
            buf.append("let <var>          set variable to current model\n");
            buf.append("echo <expr>        type variable value\n");
            buf.append("To get variable value, use \"$\" as in \"$x\"");
        }else
        if (! handleCommand (_cwd, part, buf)) {
            buf.append ("Syntax error");
        }
        return buf.toString();
    }

    /**
     * Like evalPart, but a "$name" variable is returned as its stored object. A "$$path" value is
     * still turned into a String, and a plain word is returned unchanged.
     */
    protected Object evalPartObject(String part) {
        if (part.startsWith("$")) {
            if (part.startsWith("$$")) {
                String p = getPath(part.substring(2));
                Object s = ModelPathUtil.get(_model, p, _separatorChar);
                if (s != null) {
                    return s.toString();
                }else {
                    return null;
                }
            }else {
                Object v = _variables.get(part.substring(1));
                return v;
            }
        }else {
            return part;
        }
    }

    /**
     * if part startsWith "$", evaluate variable
     */
    protected String evalPart(String part) {
        // "$$path" reads the value at path relative to _cwd from the model, while "$name" reads a
        // variable. A missing value gives null.
        if (part.startsWith("$")) {
            Object v = null;
            if (part.startsWith("$$")) {
                String p = getPath(part.substring(2));
                v = ModelPathUtil.get(_model, p, _separatorChar);
            }else {
                v = _variables.get(part.substring(1));
            }
            if (v != null) {
                return v.toString();
            }else {
                return null;
            }
        }else {
            return part;
        }
    }

    /**
     * Evaluates each word from startIndex and joins them with single spaces, for example
     * ["set","a","x","$v"] from 2 gives "x " plus v's value.
     */
    protected String evalPart(String[] part, int startIndex) {
        String res = "";
        for (int i = startIndex; i<part.length; i++) {
            res += evalPart(part[i]);
            if (i + 1 < part.length) {
                res += " ";
            }
        }
        return res;
    }

    protected Object convertStringToId(String idStr) {
        return idStr;
    }

    /**
     * Hook for extra commands. Return true when the command was handled and its output appended to
     * buf.
     */
    protected boolean handleCommand (String cwd, String[] part,  StringBuffer buf) {
        return false;
    }


    /**
     * Joins sub onto the current path, so with _cwd "a.b" and sub "c" the result is "a.b.c". At
     * the root, sub is returned as given.
     */
    protected String getPath(String sub) {
        if (_cwd == null || _cwd.length() == 0) {
            return sub;
        }else {
            return _cwd + _separatorChar + sub;
        }
    }

    public void list (String key, StringBuffer buf, int verbose) {
        if (_model == null) {
            buf.append ("No model!");
            return;
        }
        Object obj = ModelPathUtil.get(_model, key, _separatorChar);
        // A Model is shown as a table. Any other value prints only the key, not the value.
        if (obj instanceof Model) {
            Model m = (Model) obj;
            listLong (m, buf, verbose);
            return;
        }
        buf.append(key);
    }

    public void listLong (Model m, StringBuffer buf, int verbose) {
        List headers = new ArrayList();
        List table = new ArrayList();
        int lastLevel = 0;
        int level = 0;
        // Column widths, one entry per displayed column. Columns at index 6 and beyond are never
        // printed.
        int w [] = { 20, 50, 14, 42, 10, 3 };
        int innerInterval = 10;
        HashMap expPaths = new HashMap();
        // Internal entries are skipped unless "-l" was given at least twice.
        expPaths.put("_skipInternals", new Boolean (verbose <= 1));

        ModelUtil.toTable(m, null, null, 99, false, true, null, headers, table, expPaths, 0);

        hLine (w, buf, true);
        buf.append("\n");
        for (int i=0; i < headers.size() && i < w.length; i++) {
            String s = (String) headers.get(i);
            // Header names starting with "_" are hidden, and the same test hides the matching cell
            // in each row.
            if (s.startsWith("_")) {
                continue;
            }
            buf.append(adjust((String) headers.get(i), w[i]));
            buf.append("|");
        }
        buf.append("\n");
        hLine (w, buf, true);
        buf.append("\n");
        // table
        for (int i=0; i < table.size(); i ++) {
            String [] row = (String []) table.get(i);
            try {
                // Column 6 holds the row's tree level. A non-numeric value keeps the previous
                // level.
                level = Integer.parseInt(row[6]);
            }catch (Exception ex) {}
            // A separator line is drawn each time the level changes between consecutive rows.
            if (level != lastLevel) {
                lastLevel = level;
                hLine (w, buf, true);
                buf.append("\n");
            }
            for (int r = 0; r<row.length; r++) {
                String s = (String) headers.get(r);
                if (s.startsWith("_")) {
                    continue;
                }
                if (r < w.length) {
                    buf.append(adjust(row[r], w[r]));
                    buf.append("|");
                }
            }
            buf.append("\n");
        }
        hLine (w, buf, true);
    }

    /**
     * Draws each column's width in dashes followed by "+" (or "-" when inner is false), so widths
     * {3,2} give "---+--+".
     */
    protected static void hLine (int w[], StringBuffer buf, boolean inner) {
        for (int i=0; i<w.length; i++) {
            for (int j=0; j<w[i]; j++) {
                buf.append("-");
            }
            if (inner) {
                buf.append("+");
            }else {
                buf.append("-");
            }
        }
    }

    protected void printType (ModelType mt, StringBuffer buf, int verbose) {
        if (mt != null) {
            // verbose <= 1 is passed as the short-form flag, and the type text is wrapped in
            // parentheses.
            String mtStr = ModelUtil.toString(mt, verbose <= 1);
            buf.append("(");
            buf.append(mtStr);
            buf.append(" )");
        }
    }

    /**
     * Pads with spaces or truncates to exactly len characters, so ("abc",5) gives "abc  " and
     * ("abcdef",3) gives "abc". A null value becomes all blanks.
     */
    protected static String adjust (String s, int len) {
        if (s == null) {
            s = "";
        }
        if (s.length() > len) {
            return s.substring(0, len);
        }else
        while (s.length() < len) {
            s += " ";
        }
        return s;
    }


    public static void cmdLine (Model model) throws Exception {
        CommandLineExplorer cmd = new CommandLineExplorer(model);
        cmd.cmdLine();
    }

    public void cmdLine() throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            // The prompt shows the current path followed by ">".
            System.out.print(getPath() + ">");
            String line = br.readLine();
            // End of input or the word "exit" ends the loop. An exception from a command is
            // printed and the loop continues.
            if (line == null || "exit".equals(line)) {
                return;
            }else {
                try {
                    String res = exec(line);
                    if (res.length() > 0) {
                        System.out.println(res);
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    protected Model _model;
    protected String _cwd;
    /**
     * A String, used both to split paths and to join them.
     */
    protected String _separatorChar = ".";
    protected ModelManager  _modelManager;
    protected ModelDomain   _modelDomain;
    /**
     * Variable name to value, either a String or a Model bound by "let".
     */
    protected Map           _variables = new HashMap();
    protected boolean       _echo = false;
}
