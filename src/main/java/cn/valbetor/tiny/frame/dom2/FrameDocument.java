/*
 * Document for frame markup: createElement maps tag names to FrameElement subclasses, remembers
 * the "frame" element as root and gives it a BoxView built from the frame context. Stylesheets
 * added through addLoader are applied by applyAll, which first dispatches each sheet's rules by
 * selector type and then matches class rules against each element's class names, passing a
 * priority with every declaration (0 for id, 1 for class, 2 for tag). initV8 takes a runtime from
 * the shared pool and wraps it in a ScriptExecutor; release destroys the executor, tears down the
 * root element and returns the runtime. createElement("frame") reads frameContext.context, so
 * setFrameContext must be called first.
 */
package cn.valbetor.tiny.frame.dom2;

import android.text.TextUtils;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyV8RuntimePool;
import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.css.AndEvaluator;
import cn.valbetor.tiny.frame.css.Declaration2;
import cn.valbetor.tiny.frame.css.Evaluator;
import cn.valbetor.tiny.frame.css.Rule2;
import cn.valbetor.tiny.frame.css.SiblingEvaluator;
import cn.valbetor.tiny.frame.css.Stylesheet;
import cn.valbetor.tiny.frame.dom.Document2;
import cn.valbetor.tiny.frame.dom.Element2;
import cn.valbetor.tiny.frame.dom.Node2;
import cn.valbetor.tiny.frame.script.ScriptExecutor;
import cn.valbetor.tiny.frame.ui.BoxView;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class FrameDocument extends Document2 {
    public transient BoxView ui; //默认的UI视图
    private transient TinyFrameContext frameContext;
    private transient ScriptExecutor executor;

    /**
     * The last element created with tag "frame"; getHtmlElement returns it and release tears it
     * down.
     */
    private FrameElement rootFrame;
    private V8 v8;
    /**
     * Sheets in registration order; addLoader skips a sheet that equals one already present.
     */
    private final List<Stylesheet> loaders = new ArrayList<Stylesheet>();

    /**
     * Picks candidates for a compound selector from its rightmost part only: an id, a class word
     * or a tag is looked up under root, and any other type gives an empty list, so the rule then
     * applies to nothing. The caller still filters candidates with and.matches.
     */
    private List<Element2> collectTargets(Element2 root, AndEvaluator and){
        Evaluator rightmost = and.getRightmost();

        if(rightmost.getParent().type == 4)
            ((AndEvaluator)rightmost.getParent()).getLeft();

        List<Element2> targets = new ArrayList<Element2>();

        // 0: id选择器, 1: class选择器, 2: 标签选择器
        switch (rightmost.type){
            case 0:
                FrameElement matchId = (FrameElement) root.getElementById(rightmost.getValue());
                if(matchId != null)
                    targets.add(matchId);
                break;
            case 1:
                targets.addAll(root.getElementsByAttributeWord("class",rightmost.getValue()));
                break;
            case 2:
                targets.addAll(root.getElementsByTagName(rightmost.getValue()));
                break;
        }

        return targets;
    }

    /**
     * Applies one rule's declarations to the elements its selector picks; a non-null state sends
     * them to addStateStyle instead of addStyle. Types not in the switch, including a bare class
     * selector (1), do nothing here, and class rules are handled by applyClassRules instead.
     */
    private void applyRules(Element2 root, Rule2 rule, Evaluator sel, String state){
        int priority = 100;
        // 0: id选择器, 2: 标签选择器, 3: 状态选择器, 4: 组合选择器
        switch (sel.type){
            case 0:
                priority = 0;
                // Looks up the id across the whole document, not only under root.
                FrameElement matchId = (FrameElement) getElementById(sel.getValue());
                if(matchId == null)
                    return;

                for (Declaration2 declaration : rule.getDeclarations()){
                    if(state == null){
                        matchId.addStyle(declaration, priority);
                    }else {
                        matchId.addStateStyle(state,declaration , priority);
                    }
                }
                break;
            case 2:
                priority = 2;
                for (Element2 element : root.getElementsByTagName(sel.getValue())){
                    for (Declaration2 declaration : rule.getDeclarations()){
                        FrameElement freeze = (FrameElement) element;
                        if(state == null){
                            freeze.addStyle(declaration, priority);
                        }else {
                            freeze.addStateStyle(state,declaration , priority);
                        }
                    }
                }
                break;
            // The right part's value becomes the state and the left part is dispatched again, so a
            // tag selector with a state still gets priority 2 but goes through addStateStyle.
            case 3:
                SiblingEvaluator sibling = (SiblingEvaluator)sel;
                applyRules(root,rule,sibling.getLeft(), sibling.getRight().getValue());
                break;
            case 4:
                AndEvaluator and = (AndEvaluator)sel;

                // Priority follows the rightmost part, e.g. a compound ending in a class gets 1.
                switch (and.getRightmost().type){
                    case 0: priority = 0; break;
                    case 1: priority = 1; break;
                    case 2: priority = 2; break;
                    default: priority = 100;
                }

                for (Element2 element : collectTargets(root, and)){
                      // A candidate receives the declarations only if and.matches accepts it.
                      if(and.matches(element)){
                          for (Declaration2 declaration : rule.getDeclarations()){
                              FrameElement freeze = (FrameElement) element;
                              if(state == null){
                                  freeze.addStyle(declaration, priority);
                              }else {
                                  freeze.addStateStyle(state,declaration , priority);
                              }
                          }
                      }
               }
                break;
        }
    }

    /**
     * For each element with a class attribute, compares every class rule's selector value against
     * each of its class names and adds the declarations at priority 1 per hit, never as state
     * styles. A rule matching two names, as with class="a a", adds its declarations twice.
     */
    private void applyClassRules(Element2 root){
        for (Element2 element : root.getElementsByAttribute("class")){
            FrameElement freeze = (FrameElement) element;
            for (Stylesheet loader : loaders){
                for (Rule2 rule : loader.getClassRules()){
                    String match = rule.getSelector().getValue();

                    for (int i = 0; i < freeze.getClassNames().length; i++) {
                        if (freeze.getClassNames()[i].equals(match)){
                            /* 外联样式默认优先级为1*/
                            for (Declaration2 declaration : rule.getDeclarations())
                                freeze.addStyle(declaration, 1);

                        }
                    }

                }
            }
        }
    }

    public void setFrameContext(TinyFrameContext context){
        this.frameContext = context;
    }

    public void addLoader(Stylesheet loader){
        if(loaders.contains(loader))
            return;

        loaders.add(loader);
    }

    @Override
    public Element2 createElement(String tagName) {
        FrameElement e;
        if(tagName.equals("frame")){
            // Each "frame" created replaces rootFrame, so the latest one becomes the root.
            e = new FrameRoot();
            rootFrame = e;
            // Must come before the BoxView line, which reaches the frame context through
            // e.getDocument().
            e.setDocument(this);


            e.view = new BoxView(((FrameDocument) e.getDocument()).getFrameContext().context, e);
        }else if(tagName.equals("head")){
            e = new HeadElement();
        }else if(tagName.equals("style")){
            e = new ContainerElement();
        }else if(tagName.equals("script")){
            e = new PlainElement();
        }else if(tagName.equals("page")){
            e = new FullSizeElement();
        }else if(tagName.equals("navigator")){
            e = new FullscreenElement();
        }else if(tagName.equals("tabBar")){
            e = new NavigatorItemElement();
        }else if(tagName.equals("tab")){
            e = new AttributeElement();
        }else if(tagName.equals("drawer")){
            e = new DrawerElement();
        }else if(tagName.equals("sideBar")){
            e = new RawChildElement();
        }else{
            e = new FrameElement();
        }

        e.setDocument(this);
        return e;
    }

    @Override
    public FrameElement getHtmlElement() {
        return rootFrame;
    }

    /** The style elements collected while the tree was built. */
    public List<Element2> getLinkElements() {
        return tails;
    }

    /** The script elements collected while the tree was built. */
    public List<Element2> getScriptElements() {
        return heads;
    }

    public void setUri(URI uri) {
        setBaseUri(uri);
    }

    public void executeScripts(String code){
        // Null or empty code is skipped. Any exception, including the one raised when initV8 has
        // not run and v8 is null, is printed and logged rather than thrown.
        if(!TextUtils.isEmpty(code)){
            try {
                v8.executeScript(code);
            }catch (Exception e){
                e.printStackTrace();
                TinyLog.i("FrameDocument","aaaa====>TIME loadScripts:  catch exception");
            }

        }
    }

    /**
     * The executor goes first, then the root element is released and destroyed, and the runtime is
     * returned to the pool last. executor and v8 are nulled so a repeat call skips them, but the
     * root frame is used unguarded, so one must exist.
     */
    public void release(){
        if(executor != null){
            executor.destory();
            executor = null;
        }

        getHtmlElement().release();

        getHtmlElement().destroy();
        if(v8 != null){
            Tiny.V8Pool.giveBack(v8);
            v8 = null;
        }
    }

    public ScriptExecutor getExecutor(){
        return executor;
    }

    public V8 getV8(){
        return v8;
    }

    /**
     * Creates the pool on demand when Tiny.V8Pool is unset, logging an error because it is
     * expected to be set up at startup. The runtime's locker is acquired before the ScriptExecutor
     * is built with it.
     */
    public void initV8(){
        if(Tiny.V8Pool == null) {
            Tiny.V8Pool = new TinyV8RuntimePool();
            TinyLog.e("FrameDocument", "必须在启动页中调用初始化方法:Tiny.initV8()");
        }
        v8 = Tiny.V8Pool.getOne();
        TinyLog.i("FrameDocument", "TIME V8.createV8Runtime TmlDocument.this.getBaseURI():" + getBaseUri());
        v8.getLocker().acquire();
        executor = new ScriptExecutor(this,frameContext,v8);
        // Defines a global property "V8" in the runtime holding the string "TinyV8".
        v8.add("V8","TinyV8");
    }

    public TinyFrameContext getFrameContext() {
		return frameContext;
	}

	/**
	 * Rules without a selector are skipped; every sheet's selector rules run, in registration
	 * order, before any class rule.
	 */
	public void applyAll(){
        /**
         * 取表样式作用范围
         */
        for (Stylesheet loader : loaders){
            for (Rule2 rule : loader.getRules()){
                if(rule.getSelector() == null)
                    continue;

                applyRules(this,rule, rule.getSelector(), null);
            }
        }

        /**
         * 取class作用范围
         */
        applyClassRules(this);
    }

}
