/*
 * Holds a TML DOM tree with its stylesheets and script runtime. createElement turns tag names into
 * TmlElement subclasses tied to this document, and a "tml" tag also becomes the root with its own
 * Box view. initV8 borrows a V8 runtime from the shared Tiny.V8Pool, locks it to the calling
 * thread and wraps it in a ScriptExecutor; onDestroy releases the tree and hands the runtime back.
 * Styling walks each sheet's rules in list order by selector type, then applies class rules to
 * elements with a class attribute. The context must be set before elements or views are built.
 */
package cn.valbetor.tiny.tml.dom.impl;

import android.text.TextUtils;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.TinyV8RuntimePool;
import cn.valbetor.tiny.css.ChildSelector;
import cn.valbetor.tiny.css.CompositeSelector;
import cn.valbetor.tiny.css.DescendantSelector;
import cn.valbetor.tiny.css.Declaration;
import cn.valbetor.tiny.css.PseudoSelector;
import cn.valbetor.tiny.css.Rule;
import cn.valbetor.tiny.css.Selector;
import cn.valbetor.tiny.css.StyleSheet;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.script.ScriptExecutor;
import cn.valbetor.tiny.tml.dom.Document;
import cn.valbetor.tiny.tml.dom.Element;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.ui.Box;

import com.eclipsesource.v8.V8;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TmlDocument extends Document{
	private static final String TAG = "TmlDocument";

	/**
	 * Created by initV8 over the borrowed runtime; onDestroy destroys it and sets it to null.
	 */
	private transient ScriptExecutor scriptExecutor;

	/**
	 * Borrowed from Tiny.V8Pool; null before initV8 and after onDestroy returns it to the pool.
	 */
	private V8 v8;

	/**
	 * Root of the tree, set when createElement sees "tml" or through setDocumentElement;
	 * createChildrenView and onDestroy start from it.
	 */
	private TmlElement documentElement;

	/**
	 * Needed to build Box views and to show script errors; set by the constructor or by the first
	 * setContext call only.
	 */
	private transient TinyContext context;
	/**
	 * List order is the order in which both applyStyleSheet methods apply rules; addStyleSheet
	 * guards its writes with the list's own lock.
	 */
	private final List<StyleSheet> styleSheets = new ArrayList<StyleSheet>();

	public TmlDocument(){}

	public TmlDocument(TinyContext context){
		this.context = context;
	}

	/**
	 * Script lookup table from key to element; the helpers below do nothing, or return null, when
	 * the field is null.
	 */
	@Deprecated
	public HashMap<String,TmlElement> usedByJS = new HashMap<String, TmlElement>();

	public HashMap<String, TmlElement> getUsedByJS() {
		return usedByJS;
	}

	/**
	 * The first element registered under a key is kept; a later add with the same key is ignored.
	 */
	public void addJSElement(String key,TmlElement element){
		if(this.getUsedByJS() == null) return;

		if(!this.getUsedByJS().containsKey(key)){
			this.getUsedByJS().put(key, element);
		}
	}
	/**
	 * Returns null both for an unknown key and for a key registered with a null element.
	 */
	public TmlElement getJSElement(String key){
		if(this.getUsedByJS() == null) return null;

		return this.getUsedByJS().containsKey(key) ? this.getUsedByJS().get(key) : null;
	}
	public void removeJSElement(String key){
		if(this.getUsedByJS() == null) return;
		if(!this.getUsedByJS().isEmpty())
			this.getUsedByJS().remove(key);
	}

	public void clearJSElement(){
		if(this.getUsedByJS() == null) return;
		this.getUsedByJS().clear();
	}

	public transient Box rootPanel;

	/**
	 * Only fills an unset context, so a context from the constructor or an earlier call is never
	 * replaced.
	 */
	public void setContext(TinyContext context){
		if(this.context == null)
			this.context = context;
	}

	/**
	 * Needs a root element and a context; replaces the root's view with a new Box and then asks
	 * the root to build its children's views.
	 */
	public void createChildrenView(){
		TmlElement root = (TmlElement) getDocumentElement();
		root.setOwnerDocument(this);
		root.renderable = new Box(context.context, root);

		root.createChildrenView();
	}

	/**
	 * Tears down in a fixed order: clears script lookups, destroys the executor, releases then
	 * destroys the root tree, and returns the runtime to the pool last.
	 */
	public void onDestroy() {
		getUsedByJS().clear();

		if(scriptExecutor != null){
			scriptExecutor.destory();
			scriptExecutor = null;
		}

		if(getDocumentElement() != null){
			((TmlElement) this.getDocumentElement()).release();
			((TmlElement) this.getDocumentElement()).onDestroy();
		}


		if(v8 != null){
			Tiny.V8Pool.giveBack(v8);
			v8 = null;
		}
	}

	public ScriptExecutor getScriptExecutor() {
		return scriptExecutor;
	}

	public V8 getV8() {
		return v8;
	}

	/**
	 * Creates the shared pool when missing and logs an error asking for initialisation at startup.
	 * The runtime's locker is acquired by the current thread before the ScriptExecutor is built,
	 * so later script calls must come from that thread.
	 */
	public void initV8() {
		if(Tiny.V8Pool == null){
			Tiny.V8Pool = new TinyV8RuntimePool();
			TinyLog.e("TmlDocument","必须在启动页中调用初始化方法:Tiny.initV8()");
		}
		v8 = Tiny.V8Pool.getOne();

		TinyLog.i("TmlDocument","TIME V8.createV8Runtime TmlDocument.this.getBaseURI():"+this.getBaseURI());

		v8.getLocker().acquire();
		scriptExecutor = new ScriptExecutor(this, this.context, v8);

		// Defines a global JavaScript string V8 with the value "TinyV8" in the runtime.
		v8.add("V8","TinyV8");
	}



	/**
	 * Null or empty scripts are skipped; failures are printed and shown through
	 * ScriptExecutor.showError instead of being thrown. Calling before initV8 raises a
	 * NullPointerException on v8, which is caught and shown like any script error.
	 */
	public void loadScript(String script) {
		if (!TextUtils.isEmpty(script)) {
			try {
				v8.executeScript(script);
			} catch (Exception e1) {
				e1.printStackTrace();
				ScriptExecutor.showError(e1, this.context.context);
			}
		}
	}


	public TinyContext getContext() {
		return this.context;
	}

	@Override
	public Node getDocumentElement() {
		return this.documentElement;
	}

	public void setDocumentElement(TmlElement node) {
		this.documentElement = node;
	}

	/**
	 * Maps tag names, compared case-sensitively, to element classes; every element gets this
	 * document as owner, and unknown names fall back to a plain TmlElement.
	 */
	@Override
	public Element createElement(String elementName) {
		TmlElement element = null;
		// A "tml" tag becomes the document root with a Box view built from this document's
		// context, so the context must already be set; a second "tml" replaces the root.
		if (elementName.equals("tml")){
			element = new FillElement();
			this.setDocumentElement(element);
			element.setOwnerDocument(this);
			element.renderable = new Box(((TmlDocument) element.getOwnerDocument()).getContext().context, element);
		}else
		if (elementName.equals("head")){
			element = new HeadElement();
			element.setOwnerDocument(this);
		}else
		if (elementName.equals("style")){
			element = new StyleElement();
			element.setOwnerDocument(this);
		}else
		if (elementName.equals("script")){
			element = new ScriptElement();
			element.setOwnerDocument(this);
		}else
		if (elementName.equals("body")){
			element = new BodyElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("paging") || elementName.equals("flipper")){
			element = new PagingElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("iframe")){
			element = new IframeElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("text")){
			element = new RcTextElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("a")){
			element = new AnchorElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("font")){
			element = new FontElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("img")){
			element = new ImageElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("input")){
			element = new InputElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("textarea")){
			element = new TextAreaElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("div")){
			element = new DivElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("span")){
			element = new PlainElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("vpanel")){
			element = new VPanelElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("hpanel")){
			element = new SimpleElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("list")){
			element = new DataListElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("datalist")){
			element = new DataListElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("form")){
			element = new FormElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("group")){
			element = new GroupBoxElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("label")){
			element = new LabelElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("button")){
			element = new ButtonElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("switch")){
			element = new SwitchElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("select")){
			element = new SelectElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("option")){
			element = new OptionElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("webview")){
			element = new HtmlViewElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("embed")){
			element = new EmbedElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("template")){
			element = new TemplateElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("section")){
			element = new SectionElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("listHead")){
			element = new ListHeadElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("date")){
			element = new DateElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("pager")){
			element = new PagerElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("vbox")){
			element = new LayoutContainerElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("hbox")){
			element = new BlockElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("refreshTop")){
			element = new RefreshTopElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("refreshBottom")){
			element = new RefreshBottomElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("start")){
			element = new StartElement();
			element.setOwnerDocument(this);
		}else if (elementName.equals("loading")){
			element = new LoadingElement();
			element.setOwnerDocument(this);
		}else if(elementName.equals("widget")){
			element = new WidgetElement();
			element.setOwnerDocument(this);
		}else if(elementName.equals("radio")){
			element = new RadioElement();
			element.setOwnerDocument(this);
		}else if(elementName.equals("checkbox")){
			element = new CheckboxElement();
			element.setOwnerDocument(this);
		}else if(elementName.equals("video")){
			element = new VideoElement();
			element.setOwnerDocument(this);
		}else if(elementName.equals("password")){
			element = new PasswordElement();
			element.setOwnerDocument(this);
		}else if(elementName.equals("listSideBar")){
			element = new ListSideBarElement();
			element.setOwnerDocument(this);
		}else{
			element = new TmlElement();
			element.setOwnerDocument(this);
		}
		return element;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers affect later applies.
	 */
	public List<StyleSheet> getStyleSheets() {
		return this.styleSheets;
	}

	/**
	 * A sheet already in the list by equals is ignored. Otherwise it is inserted at its own index
	 * when that index is at most the current size, else appended; with two sheets present, index 1
	 * lands between them and index 5 goes to position 2. A negative index makes List.add throw.
	 */
	public void addStyleSheet(StyleSheet styles) {
		synchronized(styleSheets){
			TinyLog.i(TAG, styleSheets+" contains? "+styles);
			if(!this.styleSheets.contains(styles)){
				TinyLog.i(TAG, styleSheets.size()+" >= "+styles.getIndex());
				if((this.styleSheets.size()) >= styles.getIndex()){
					this.styleSheets.add(styles.getIndex(), styles);
				}else{
					this.styleSheets.add(styles);
				}
				TinyLog.i(TAG, styleSheets+" added "+styles);
			}else{
				TinyLog.e(TAG, styleSheets+" not contains "+styles);
			}
		}
	}


	/**
	 * Checks only whether every given sheet is already present; if even one is missing, the whole
	 * list is appended at the end, so sheets already held are added again and their indexes are
	 * not used.
	 */
	public void addStyleSheets(List<StyleSheet> sss) {
		TinyLog.i(TAG, this.styleSheets+" contains? "+sss);
		if(!this.styleSheets.containsAll(sss)){
			this.styleSheets.addAll(sss);
		}else{
			TinyLog.w(TAG,this.styleSheets+" not contains All "+sss);
		}
	}

	/**
	 * Same two passes as the document-wide applyStyleSheet, but tag, class and descendant searches
	 * start at the given element; id rules still search the whole document.
	 */
	public void applyStyleSheet(Element _ele) {
		Iterator<StyleSheet> iterator = styleSheets.iterator();
		while(iterator.hasNext()){
			StyleSheet ss = iterator.next();
			List<Rule> rules = ss.getRules();
			for(Rule rule : rules){
				if(rule.getSelector() != null){
					applySelector(_ele, rule, rule.getSelector(), null);
				}
			}
		}
		applyClassSelector(_ele);
	}


	/**
	 * Styles one element only, not its descendants. For each of its class names and each sheet,
	 * class rules are scanned from last to first and only the last rule with that exact name is
	 * applied, at order 1; rules .a, .b, .a in one sheet give class a the third rule only.
	 */
	public void applyCSSStyleSheet(Element _ele) {
		TmlElement te = (TmlElement) _ele;

		for(int i =0;i<te.getClassNames().length;i++){
			for (StyleSheet ss : this.styleSheets) {
				List<Rule> referenceStylesheet = ss.getClassRules();
				for(int iii = referenceStylesheet.size()-1 ; iii >= 0 ; iii--){
					Rule rule = referenceStylesheet.get(iii);

					String className = rule.getSelector().getValue();
					if(!te.getClassNames()[i].equals(className))
						continue;
					List<Declaration> declarations = rule.getDeclarations();
					for(Declaration declaration : declarations){
						te.addStyle(declaration, 1);
					}
					break;
				}
			}
		}
	}

	/**
	 * Applies every rule that has a selector across the whole document, sheet by sheet in list
	 * order, and then the class rules.
	 */
	public void applyStyleSheet() {
		TinyLog.i("TmlDocument", Thread.currentThread().getName()+" applyStyleSheets:"+styleSheets);

		Iterator<StyleSheet> iterator = styleSheets.iterator();
		while(iterator.hasNext()){
			StyleSheet ss = iterator.next();

			TinyLog.i(TAG, "applyStyleSheet "+ss+" rules:"+ss.getRules().size());
			List<Rule> rules = ss.getRules();
			for(Rule rule : rules){

				if(rule.getSelector() != null){
					applySelector(this, rule, rule.getSelector(), null);
				}
			}
		}

		applyClassSelector(this);
	}

	/**
	 * Same last-rule-wins class pass as applyCSSStyleSheet, run for each element with a class
	 * attribute found under the given element; elements that are not TmlElement are skipped.
	 */
	private void applyClassSelector(Element _ele){
		List<Element> es = _ele.getElementsByAttributeName("class");

		for(Element e : es){
			if(e instanceof TmlElement){
				for(int i =0;i<e.getClassNames().length;i++){
					for (StyleSheet ss : this.styleSheets) {
						List<Rule> referenceStylesheet = ss.getClassRules();
						// Scanning backwards and breaking on the first match keeps just one class
						// rule per class name per sheet.
						for(int iii = referenceStylesheet.size()-1 ; iii >= 0 ; iii--){
							Rule rule = referenceStylesheet.get(iii);
							String className = rule.getSelector().getValue();
							if(!e.getClassNames()[i].equals(className))
								continue;
							List<Declaration> declarations = rule.getDeclarations();
							for(Declaration declaration : declarations){
								((TmlElement)e).addStyle(declaration, 1);
							}
							break;
						}
					}
				}

			}
		}
	}
	/**
	 * Selector type codes here: 0 id, 1 class, 2 tag, 3 pseudo, 4 descendant, 5 child, 6 group.
	 * The order passed to addStyle is 0 for id, 1 for class and 2 for tag.
	 */
	private void applySelector(Element _ele, Rule rule, Selector selector, String pseudoName){
		// A null pseudoName writes normal styles; a name, passed down from case 3, writes status
		// styles under that name instead.
		switch (selector.type) {
		case 0:
			// Id lookup uses the whole document rather than _ele, so even a subtree apply can
			// style an element outside it.
			TmlElement ele = (TmlElement) this.getElementById(selector.getValue());
			if(ele != null){
				List<Declaration> declarations = rule.getDeclarations();
				for(Declaration declaration : declarations){
					if(pseudoName == null)
						ele.addStyle(declaration, 0);
					else
						ele.addStatusStyle(pseudoName, declaration, 0);
				}
			}
			break;

		case 1:
			// Only pseudo class rules act here; a plain class rule is left to the class pass that
			// runs after all selectors.
			if(pseudoName != null){
				List<Element> elements = _ele.getElementsByClassNameHasValue(selector.getValue());
				for(Element element : elements){
					List<Declaration> declarations = rule.getDeclarations();
					for(Declaration declaration : declarations){
						((TmlElement)element).addStatusStyle(pseudoName, declaration,1);
					}
				}
			}
			break;
		case 2:
			// Tag matches are searched inside _ele, so a subtree apply touches only that subtree.
			List<Element> elements = _ele.getElementsByTagName(selector.getValue());
			for(Element element : elements){
				List<Declaration> declarations = rule.getDeclarations();
				for(Declaration declaration : declarations){
					if(pseudoName == null)
						((TmlElement)element).addStyle(declaration, 2);
					else
						((TmlElement)element).addStatusStyle(pseudoName, declaration,2);
				}
			}
			break;
		case 4:
			//只有先抽出最后一级选择器 才能判断是否存在于父选择器中
			DescendantSelector ds = ((DescendantSelector)selector);

			// Order follows the last selector: id 0, class 1, tag 2, anything else 100; a
			// descendant rule ending in a class gets 1, one ending in an id gets 0.
			int orderValue = 1;
			switch (ds.getLastSelector().type) {
				case 0:     //ID选择器
					orderValue = 0;
					break;
				case 1:
					break;
				case 2:    //标签
					orderValue = 2;
					break;
                default:
					orderValue = 100; // 扩展权重
					break;
			}
			// Candidates that fail ds.matches get nothing, and a last selector of any other type
			// yields no candidates at all.
			List<Element> eless = findDescendant(_ele,ds);
			for(Element ess : eless){
				if(ds.matches(ess)){
					List<Declaration> declarations = rule.getDeclarations();

					for(Declaration declaration : declarations){
						if(pseudoName == null)
							((TmlElement)ess).addStyle(declaration, orderValue);
						else
							((TmlElement)ess).addStatusStyle(pseudoName, declaration,orderValue);
					}
				}
			}

			break;

		case 3:
			// Applies the left selector with the right selector's value as the pseudo name, so a
			// tag on the left with a right value of pressed styles those tags under "pressed".
			PseudoSelector _pseudoSelector = ((PseudoSelector)selector);
			applySelector(_ele, rule, _pseudoSelector.getLeft(), _pseudoSelector.getRight().getValue());
			break;
		case 5:
			// Candidates match the rightmost selector; ChildSelector.matches checks the parents.
			Selector last = selector;
			// Follows getRight until a non-child selector remains; if the right side of a child
			// selector is itself b > .c, the search keys on .c.
			while (last instanceof ChildSelector) {
				last = ((ChildSelector) last).getRight();
			}
			List<Element> candidates = new ArrayList<Element>();
			if (last.type == 0) {
				Element byId = _ele.getElementById(last.getValue());
				if (byId != null) candidates.add(byId);
			} else if (last.type == 1) {
				candidates.addAll(_ele.getElementsByClassNameHasValue(last.getValue()));
			} else if (last.type == 2) {
				candidates.addAll(_ele.getElementsByTagName(last.getValue()));
			}
			// Types 0 to 2 keep their own value as order, as in the descendant case; other types
			// produced no candidates, so 100 never reaches addStyle.
			int childOrder = last.type <= 2 ? last.type : 100;
			for (Element candidate : candidates) {
				if (selector.matches(candidate)) {
					for (Declaration declaration : rule.getDeclarations()) {
						if (pseudoName == null)
							((TmlElement) candidate).addStyle(declaration, childOrder);
						else
							((TmlElement) candidate).addStatusStyle(pseudoName, declaration, childOrder);
					}
				}
			}
			break;
		case 6:
			// Each selector of a group gets the rule; a plain class is applied here because only
			// whole class rules reach applyClassSelector.
			for (Selector member : ((CompositeSelector) selector).getSelectors()) {
				if (member.type == 1 && pseudoName == null) {
					List<Element> classed = _ele.getElementsByClassNameHasValue(member.getValue());
					for (Element element : classed) {
						for (Declaration declaration : rule.getDeclarations()) {
							((TmlElement) element).addStyle(declaration, 1);
						}
					}
				} else {
					// Non-class members and members with a pseudo recurse with the same
					// pseudoName, so each is handled by its own case.
					applySelector(_ele, rule, member, pseudoName);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Collects elements under root that match the last selector of ds by id, class value or tag;
	 * any other last type yields an empty list, so the rule applies nowhere.
	 */
	private List<Element> findDescendant(Element root,DescendantSelector ds){
		Selector lastSelector = ds.getLastSelector();
		if(lastSelector.getParent().type == 4){
			((DescendantSelector) (lastSelector.getParent())).getFirstSelector();
		}

		List<Element> eles = new ArrayList<Element>();
		switch (lastSelector.type) {
		case 0:

			TmlElement ele = (TmlElement) root.getElementById(lastSelector.getValue());
			if(ele != null)
				eles.add(ele);
			break;
		case 1:

			eles.addAll(root.getElementsByAttributeHasValue("class", lastSelector.getValue()));
			break;
		case 2:

			eles.addAll(root.getElementsByTagName(lastSelector.getValue()));
			break;
		default:
			break;
		}

		return eles;
	}
}
