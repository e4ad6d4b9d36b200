/*
 * Keeps an in-memory cache of UI data (menus, languages, skins, positions, layouts, module types,
 * modules, pages, page entries and page wrap policies), loaded with SQL strings taken from the
 * "Data" config node. doReload runs every query on one Statement in a fixed order, so later tables
 * can link to objects built earlier in the same pass. It reuses objects from the previous load by
 * id, so their identity survives a reload. New lists and maps are built in locals and assigned to
 * the fields only after every query has been read. The data accessors call update() before reading
 * a field, menuAccessAllowed resolves a user's groups against menu rights through AdmHelper, and
 * getInstance shares one lazily built instance.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.wak.model.adm.Group;
import com.tellelor.wak.model.ui.Language;
import com.tellelor.wak.model.ui.Layout;
import com.tellelor.wak.model.ui.Menu;
import com.tellelor.wak.model.ui.Module;
import com.tellelor.wak.model.ui.ModuleType;
import com.tellelor.wak.model.ui.Page;
import com.tellelor.wak.model.ui.PageEntry;
import com.tellelor.wak.model.ui.PageWrapPolicy;
import com.tellelor.wak.model.ui.Position;
import com.tellelor.wak.model.ui.Skin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Supplies doReload for AbstractWakDbHelper and exposes the loaded collections through lookup
 * methods.
 */
public class UIHelper extends AbstractWakDbHelper {
	
	/**
	 * Holds only the menus returned by the Menu query, in row order, while menusById can hold
	 * more.
	 */
	private List<Menu> menus;
	/**
	 * Built by buildMenus, so besides loaded menus it keeps each parent object created for a
	 * parent_id with no row, including id 0 for a NULL parent_id, since getInt reads SQL NULL as
	 * 0.
	 */
	private Map<Integer, Menu> menusById;
	private Map<String, Menu> menusByCode;
	/**
	 * Loaded menus whose parent object is not itself one of the loaded menus.
	 */
	private List<Menu> rootMenus;
	
	/**
	 * Like every cache field here, it stays null until the first doReload completes, which is why
	 * doReload checks each ById map for null before reusing objects from it.
	 */
	private List<Language> languages;
	private Map<Integer, Language> languagesById;
	private Map<String, Language> languagesByCode;
	
	private List<Skin> skins;
	private Map<Integer, Skin> skinsById;
	private Map<String, Skin> skinsByCode;
	
	private List<Position> positions;
	private Map<Integer, Position> positionsById;
	private Map<String, Position> positionsByCode;
	
	private List<Layout> layouts;
	private Map<Integer, Layout> layoutsById;
	private Map<String, Layout> layoutsByCode;
	
	private List<ModuleType> moduleTypes;
	private Map<Integer, ModuleType> moduleTypesById;
	private Map<String, ModuleType> moduleTypesByCode;
	
	private List<Module> modules;
	private Map<Integer, Module> modulesById;
	private Map<String, Module> modulesByCode;
	
	private List<Page> pages;
	private Map<Integer, Page> pagesById;
	private Map<String, Page> pagesByCode;

	/**
	 * Pages grouped by their uri exactly as loaded, in load order; pages with a null uri are left
	 * out.
	 */
	private Map<String, List<Page>> pagesByUri;
	
	private List<PageEntry> pageEntries;
	private Map<Integer, PageEntry> pageEntriesById;
	/**
	 * Entries grouped first by page, then by position; an entry whose page_id or position_id
	 * matches no loaded row is filed under a null key, which HashMap permits.
	 */
	private Map<Page, Map<Position, List<PageEntry>>> pageEntriesByPage;	

	private List<PageWrapPolicy> pageWrapPolicies;
	private Map<Integer, PageWrapPolicy> pageWrapPoliciesById;
	/**
	 * Policies grouped by page, in load order, with the same null-key rule for an unknown page_id.
	 */
	private Map<Page, List<PageWrapPolicy>> pageWrapPoliciesByPage;
	
	public UIHelper(DataSource dataSource, String applicationId) {
		super(dataSource, applicationId);
	}

	/**
	 * Rebuilds every cache in one pass. If any query throws, the method exits before the
	 * assignments at its end, so the fields keep the previous snapshot; objects reused by id may
	 * already hold new values by then, because their setters run while rows are read.
	 */
	@Override
	protected void doReload(Connection cn) throws Exception {
		// The SQL for each table is the string stored under the matching name ("Menu", "Language",
		// and so on) in this node.
		DictionaryNode dataNode = getConfig().getChild("Data");
		
		Statement stmt = null;
		try {
			// One Statement serves every query; JDBC closes a statement's open ResultSet when it
			// runs another query, so each result set is read to the end and closed before the next
			// executeQuery.
			stmt = cn.createStatement();
			
			Map<Integer, Menu> localMenusById = new HashMap<Integer, Menu>();
			// buildMenus fills localMenusById as it reads, placeholder parents included, and
			// returns only menus that came from rows.
			List<Menu> localMenus = buildMenus(stmt, dataNode.getString("Menu"), localMenusById);
			
			Map<String, Menu> localMenusByCode = new HashMap<String, Menu>();
			List<Menu> localRootMenus = new ArrayList<Menu>();
			
			// A duplicate menu code keeps the later menu in the code map, while both remain in the
			// list.
			for(Menu menu : localMenus) {
				localMenusById.put(menu.getId(), menu);
				localMenusByCode.put(menu.getCode(), menu);
				
				// A menu without parent row (parent_id NULL or unknown) hangs under a placeholder
				// that is not itself a loaded menu.
				if (menu.getParent() == null || !localMenus.contains(menu.getParent()))
					localRootMenus.add(menu);
			}
			
			// Runs after parent links exist and takes the same id map, so placeholder parents also
			// get an empty right map.
			buildGroupMenus(stmt, dataNode.getString("GroupMenu"), localMenusById);
			
			List<Language> localLanguages = new ArrayList<Language>();
			Map<Integer, Language> localLanguagesById = new HashMap<Integer, Language>();
			Map<String, Language> localLanguagesByCode = new HashMap<String, Language>();
			ResultSet rs = null;
			
			try {
				rs = stmt.executeQuery(dataNode.getString("Language"));
				Language object;
				int id;
				
				while(rs.next()) {
					id = rs.getInt("id");
					object = null;
					
					// Looking up the previous snapshot by id keeps an object held elsewhere the
					// same instance, updated in place; a new id makes a new object, and an id
					// absent from this load drops out of the new maps.
					if (languagesById != null)
						object = languagesById.get(Integer.valueOf(id));
					
					if ( object == null) {
						object = new Language();
						object.setId(id);
					}
					
					object.setCode(rs.getString("code"));
					object.setName(rs.getString("name"));
					
					object.setCreated(rs.getTimestamp("created"));
					object.setCreator(rs.getString("creator"));
					object.setModified(rs.getTimestamp("modified"));
					object.setModifier(rs.getString("modifier"));
					
					localLanguages.add(object);
					localLanguagesById.put(Integer.valueOf(object.getId()), object);					
					// A duplicate code overwrites the earlier entry in the code map while both
					// objects stay in the list; the skin, position, layout, module type, module
					// and page loops below behave the same.
					localLanguagesByCode.put(object.getCode(), object);
				}
			} finally {
				Database.closeObject(rs);
			}
			
			List<Skin> localSkins = new ArrayList<Skin>();
			Map<Integer, Skin> localSkinsById = new HashMap<Integer, Skin>();
			Map<String, Skin> localSkinsByCode = new HashMap<String, Skin>();
			ResultSet rsSkin = null;
			
			try {
				rsSkin = stmt.executeQuery(dataNode.getString("Skin"));
				Skin object;
				int id;
				
				while(rsSkin.next()) {
					id = rsSkin.getInt("id");
					object = null;
					
					if (skinsById != null)
						object = skinsById.get(Integer.valueOf(id));
					
					if ( object == null) {
						object = new Skin();
						object.setId(id);
					}
					
					object.setCode(rsSkin.getString("code"));
					object.setName(rsSkin.getString("name"));
					object.setUri(rsSkin.getString("uri"));
					
					object.setCreated(rsSkin.getTimestamp("created"));
					object.setCreator(rsSkin.getString("creator"));
					object.setModified(rsSkin.getTimestamp("modified"));
					object.setModifier(rsSkin.getString("modifier"));
					
					localSkins.add(object);
					localSkinsById.put(Integer.valueOf(object.getId()), object);					
					localSkinsByCode.put(object.getCode(), object);
				}
			} finally {
				Database.closeObject(rsSkin);
			}			
			
			List<Position> localPositions = new ArrayList<Position>();
			Map<Integer, Position> localPositionsById = new HashMap<Integer, Position>();
			Map<String, Position> localPositionsByCode = new HashMap<String, Position>();
			ResultSet rsPosition = null;
			
			try {
				rsPosition = stmt.executeQuery(dataNode.getString("Position"));
				Position object;
				int id;
				
				while(rsPosition.next()) {
					id = rsPosition.getInt("id");
					object = null;
					
					if (positionsById != null)
						object = positionsById.get(Integer.valueOf(id));
					
					if ( object == null) {
						object = new Position();
						object.setId(id);
					}
					
					object.setCode(rsPosition.getString("code"));
					
					object.setCreated(rsPosition.getTimestamp("created"));
					object.setCreator(rsPosition.getString("creator"));
					object.setModified(rsPosition.getTimestamp("modified"));
					object.setModifier(rsPosition.getString("modifier"));
					
					localPositions.add(object);
					localPositionsById.put(Integer.valueOf(object.getId()), object);					
					localPositionsByCode.put(object.getCode(), object);
				}
			} finally {
				Database.closeObject(rsPosition);
			}					
			
			List<Layout> localLayouts = new ArrayList<Layout>();
			Map<Integer, Layout> localLayoutsById = new HashMap<Integer, Layout>();
			Map<String, Layout> localLayoutsByCode = new HashMap<String, Layout>();
			ResultSet rsLayout = null;
			
			try {
				rsLayout = stmt.executeQuery(dataNode.getString("Layout"));
				Layout object;
				int id;
				
				while(rsLayout.next()) {
					id = rsLayout.getInt("id");
					object = null;
					
					if (layoutsById != null)
						object = layoutsById.get(Integer.valueOf(id));
					
					if ( object == null) {
						object = new Layout();
						object.setId(id);
					}
					
					object.setCode(rsLayout.getString("code"));
					object.setName(rsLayout.getString("name"));
					object.setUri(rsLayout.getString("uri"));
					
					object.setCreated(rsLayout.getTimestamp("created"));
					object.setCreator(rsLayout.getString("creator"));
					object.setModified(rsLayout.getTimestamp("modified"));
					object.setModifier(rsLayout.getString("modifier"));
					
					localLayouts.add(object);
					localLayoutsById.put(Integer.valueOf(object.getId()), object);					
					localLayoutsByCode.put(object.getCode(), object);
				}
			} finally {
				Database.closeObject(rsLayout);
			}					
			
			List<ModuleType> localModuleTypes = new ArrayList<ModuleType>();
			Map<Integer, ModuleType> localModuleTypesById = new HashMap<Integer, ModuleType>();
			Map<String, ModuleType> localModuleTypesByCode = new HashMap<String, ModuleType>();
			ResultSet rsModuleType = null;
			
			try {
				rsModuleType = stmt.executeQuery(dataNode.getString("ModuleType"));
				ModuleType object;
				int id;
				
				while(rsModuleType.next()) {
					id = rsModuleType.getInt("id");
					object = null;
					
					if (moduleTypesById != null)
						object = moduleTypesById.get(Integer.valueOf(id));
					
					if ( object == null) {
						object = new ModuleType();
						object.setId(id);
					}
					
					object.setCode(rsModuleType.getString("code"));
					object.setName(rsModuleType.getString("name"));
					
					object.setCreated(rsModuleType.getTimestamp("created"));
					object.setCreator(rsModuleType.getString("creator"));
					object.setModified(rsModuleType.getTimestamp("modified"));
					object.setModifier(rsModuleType.getString("modifier"));
					
					localModuleTypes.add(object);
					localModuleTypesById.put(Integer.valueOf(object.getId()), object);					
					localModuleTypesByCode.put(object.getCode(), object);
				}
			} finally {
				Database.closeObject(rsModuleType);
			}					
			
			List<Module> localModules = new ArrayList<Module>();
			Map<Integer, Module> localModulesById = new HashMap<Integer, Module>();
			Map<String, Module> localModulesByCode = new HashMap<String, Module>();
			ResultSet rsModule = null;
			
			try {
				rsModule = stmt.executeQuery(dataNode.getString("Module"));
				Module object;
				int id;
				
				while(rsModule.next()) {
					id = rsModule.getInt("id");
					object = null;
					
					if (modulesById != null)
						object = modulesById.get(Integer.valueOf(id));
					
					if ( object == null) {
						object = new Module();
						object.setId(id);
					}
					
					object.setCode(rsModule.getString("code"));
					object.setContent(rsModule.getString("content"));
					
					object.setCreated(rsModule.getTimestamp("created"));
					object.setCreator(rsModule.getString("creator"));
					object.setModified(rsModule.getTimestamp("modified"));
					object.setModifier(rsModule.getString("modifier"));
					
					// Module types were loaded above in this pass, so this resolves to this
					// reload's objects; a NULL module_type_id reads as 0 and gives null unless a
					// module type with id 0 exists.
					object.setModuleType(localModuleTypesById.get(Integer.valueOf(rsModule.getInt("module_type_id"))));

					localModules.add(object);
					localModulesById.put(Integer.valueOf(object.getId()), object);					
					localModulesByCode.put(object.getCode(), object);
				}
			} finally {
				Database.closeObject(rsModule);
			}					
			
			List<Page> localPages = new ArrayList<Page>();
			Map<Integer, Page> localPagesById = new HashMap<Integer, Page>();
			Map<String, Page> localPagesByCode = new HashMap<String, Page>();
			Map<String, List<Page>> localPagesByUri = new HashMap<String, List<Page>>();
			ResultSet rsPage = null;
			
			try {
				rsPage = stmt.executeQuery(dataNode.getString("Page"));
				Page object;
				int id;
				
				while(rsPage.next()) {
					id = rsPage.getInt("id");
					object = null;
					
					if (pagesById != null)
						object = pagesById.get(Integer.valueOf(id));
					
					if ( object == null) {
						object = new Page();
						object.setId(id);
					}
					
					object.setCode(rsPage.getString("code"));
					object.setTitle(rsPage.getString("title"));
					object.setDomain(rsPage.getString("domain"));
					object.setUri(rsPage.getString("uri"));
					object.setMetaKeyword(rsPage.getString("meta_keyword"));
					object.setMetaDescription(rsPage.getString("meta_description"));
					object.setMetaAuthor(rsPage.getString("meta_author"));
					object.setMetaCopyright(rsPage.getString("meta_copyright"));
					object.setStatus(rsPage.getInt("status"));
					
					object.setCreated(rsPage.getTimestamp("created"));
					object.setCreator(rsPage.getString("creator"));
					object.setModified(rsPage.getTimestamp("modified"));
					object.setModifier(rsPage.getString("modifier"));
					
					// Layouts must already be loaded in this pass; a layout_id with no layout row
					// gives a null layout.
					object.setLayout(localLayoutsById.get(Integer.valueOf(rsPage.getInt("layout_id"))));

					localPages.add(object);
					localPagesById.put(Integer.valueOf(object.getId()), object);					
					localPagesByCode.put(object.getCode(), object);
					
					// Example: pages from rows 4 and 9 both with uri "/news" land in one list in
					// that order, so getPageByUri tries row 4's page first.
					if (object.getUri() != null) {
						List<Page> list = localPagesByUri.get(object.getUri());
						
						if (list == null) {
							list = new LinkedList<Page>();
							localPagesByUri.put(object.getUri(), list);
						}
						
						list.add(object);
					}
				}
			} finally {
				Database.closeObject(rsPage);
			}					
			
			// Both applied-page builders need every page of this pass, because they link one page
			// to another by id.
			buildUserAppliedPages(stmt, dataNode.getString("UserAppliedPage"), localPagesById);
			
			buildGroupAppliedPages(stmt, dataNode.getString("GroupAppliedPage"), localPagesById);			

			List<PageEntry> localPageEntries = new ArrayList<PageEntry>();
			Map<Integer, PageEntry> localPageEntriesById = new HashMap<Integer, PageEntry>();
			Map<Page, Map<Position, List<PageEntry>>> localPageEntriesByPage = new HashMap<Page, Map<Position, List<PageEntry>>>();
			ResultSet rsPageEntry = null;
			
			try {
				rsPageEntry = stmt.executeQuery(dataNode.getString("PageEntry"));
				PageEntry object;
				int id;
				
				while(rsPageEntry.next()) {
					id = rsPageEntry.getInt("id");
					object = null;
					
					if (pageEntriesById != null)
						object = pageEntriesById.get(Integer.valueOf(id));
					
					if ( object == null) {
						object = new PageEntry();
						object.setId(id);
					}
					
					object.setTitle(rsPageEntry.getString("title"));
					// Only the value 1 counts as true; 0, 2 or NULL (read as 0) give false.
					object.setShowTitle(rsPageEntry.getInt("show_title") == 1);
					object.setAttribute(rsPageEntry.getString("attribute"));
					object.setParameter(rsPageEntry.getString("parameter"));
					
					// Pages, positions and modules must all be loaded before this query, since
					// links resolve only through this pass's id maps.
					object.setPage(localPagesById.get(Integer.valueOf(rsPageEntry.getInt("page_id"))));
					object.setPosition(localPositionsById.get(Integer.valueOf(rsPageEntry.getInt("position_id"))));
					object.setModule(localModulesById.get(Integer.valueOf(rsPageEntry.getInt("module_id"))));

					localPageEntries.add(object);
					localPageEntriesById.put(Integer.valueOf(object.getId()), object);
					
					// Two-level grouping: the page's position map is created on first use, then
					// the position's list; entries keep row order within a list.
					Map<Position, List<PageEntry>> map = localPageEntriesByPage.get(object.getPage());
					
					if (map == null) {
						map = new HashMap<Position, List<PageEntry>>();
						localPageEntriesByPage.put(object.getPage(), map);
					}
					
					List<PageEntry> list = map.get(object.getPosition());
					
					if (list == null) {
						list = new ArrayList<PageEntry>();
						map.put(object.getPosition(), list);
					}
					
					list.add(object);
				}
			} finally {
				Database.closeObject(rsPageEntry);
			}					

			List<PageWrapPolicy> localPageWrapPolicies = new ArrayList<PageWrapPolicy>();
			Map<Integer, PageWrapPolicy> localPageWrapPoliciesById = new HashMap<Integer, PageWrapPolicy>();
			Map<Page, List<PageWrapPolicy>> localPageWrapPoliciesByPage = new HashMap<Page, List<PageWrapPolicy>>();
			ResultSet rsPageWrapPolicy = null;
			
			try {
				rsPageWrapPolicy = stmt.executeQuery(dataNode.getString("PageWrapPolicy"));
				PageWrapPolicy object;
				int id;
				
				while(rsPageWrapPolicy.next()) {
					id = rsPageWrapPolicy.getInt("id");
					object = null;
					
					if (pageWrapPoliciesById != null)
						object = pageWrapPoliciesById.get(Integer.valueOf(id));
					
					if ( object == null) {
						object = new PageWrapPolicy();
						object.setId(id);
					}					
					
					object.setPage(localPagesById.get(Integer.valueOf(rsPageWrapPolicy.getInt("page_id"))));
					// Compiled once here; an invalid pattern throws PatternSyntaxException, which
					// ends the reload before any field is replaced.
					object.setUrlRegex(Pattern.compile(rsPageWrapPolicy.getString("url_regex")));
					
					localPageWrapPolicies.add(object);
					localPageWrapPoliciesById.put(Integer.valueOf(object.getId()), object);

					List<PageWrapPolicy> list = localPageWrapPoliciesByPage.get(object.getPage());
					
					if (list == null) {
						list = new ArrayList<PageWrapPolicy>();
						localPageWrapPoliciesByPage.put(object.getPage(), list);
					}
					
					list.add(object);
				}
			} finally {
				Database.closeObject(rsPageWrapPolicy);
			}							
			
			// Fields are replaced only here, after every query has been read, so each list and map
			// handed out was fully built before assignment.
			menus = localMenus;
			menusById = localMenusById;
			menusByCode = localMenusByCode;
			
			rootMenus = localRootMenus;
			
			languages = localLanguages;
			languagesById = localLanguagesById;
			languagesByCode = localLanguagesByCode;
			
			skins = localSkins;
			skinsById = localSkinsById;
			skinsByCode = localSkinsByCode;
			
			positions = localPositions;
			positionsById = localPositionsById;
			positionsByCode = localPositionsByCode;
			
			layouts = localLayouts;
			layoutsById = localLayoutsById;
			layoutsByCode = localLayoutsByCode;
			
			moduleTypes = localModuleTypes;
			moduleTypesById = localModuleTypesById;
			moduleTypesByCode = localModuleTypesByCode;
			
			modules = localModules;
			modulesById = localModulesById;
			modulesByCode = localModulesByCode;
			
			pages = localPages;
			pagesById = localPagesById;
			pagesByCode = localPagesByCode;
			pagesByUri = localPagesByUri;
			
			pageEntries = localPageEntries;
			pageEntriesById = localPageEntriesById;
			pageEntriesByPage = localPageEntriesByPage;

			pageWrapPolicies = localPageWrapPolicies;
			pageWrapPoliciesById = localPageWrapPoliciesById;
			pageWrapPoliciesByPage = localPageWrapPoliciesByPage;
			
		} finally {
			// Closing in finally releases the statement whether the reload completed or threw.
			Database.closeObject(stmt);
		}
	}
	
	/**
	 * Reads menu rows, gives each menu a parent object, then rebuilds every children list; it
	 * returns the menus in row order and leaves the id map holding menus and placeholders alike.
	 */
	private List<Menu> buildMenus(Statement stmt, String sql, Map<Integer, Menu> localMenusById) throws Exception {
		List<Menu> list = new ArrayList<Menu>();
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery(sql);
			Menu object;
			Menu parent;
			Integer id;
			Integer parentId;

			while (rs.next()) {
				id = rs.getInt("id");
				object = null;

				// Lookup order: previous snapshot, then this pass's map, then a new object.
				// Example: if row id 5 with parent_id 3 comes first, a placeholder for 3 is made;
				// the later row with id 3 then reuses and fills that placeholder.
				if (menusById != null)
					object = menusById.get(id);

				if (object == null)
					object = localMenusById.get(id);

				if (object == null) {
					object = new Menu();
					object.setId(id);
				}

				localMenusById.put(id, object);

				// A NULL parent_id reads as 0, so every menu ends up with some parent object,
				// never null.
				parentId = rs.getInt("parent_id");
				parent = null;

				if (menusById != null)
					parent = menusById.get(parentId);

				if (parent == null)
					parent = localMenusById.get(parentId);

				if (parent == null) {
					parent = new Menu();
					parent.setId(parentId);
				}

				// Storing the parent lets a later row with this id, or another child of it, reuse
				// the same object.
				localMenusById.put(parentId, parent);

				object.setMenuType(rs.getString("menu_type"));
				object.setCode(rs.getString("code"));
				object.setName(rs.getString("name"));
				object.setContent(rs.getString("content"));
				object.setAccessType(rs.getInt("access_type"));
				object.setParent(parent);

				list.add(object);
			}
		} finally {
			Database.closeObject(rs);
		}

		// Clears children on loaded and placeholder menus alike, so reused menus drop children
		// from the previous load before the new links are added.
		for(Menu menu : localMenusById.values())
			menu.getChildren().clear();

		// Children follow row order. Example: rows 5 (parent 3) then 3 (parent 0) give placeholder
		// 0 children [3] and menu 3 children [5].
		for(Menu menu : list)
			if (menu.getParent() != null)
				menu.getParent().getChildren().add(menu);

		return list;
	}
	
	/**
	 * Returns the field itself, not a copy; a reload assigns new collections, so a list already
	 * handed out stays as it was, though the menu objects in it can change.
	 */
	public List<Menu> getMenus() throws Exception {
		update();
		return menus;
	}

	/**
	 * Roots include menus whose parent_id was NULL, since those hang under the id 0 placeholder.
	 */
	public List<Menu> getRootMenus() throws Exception {
		update();
		return rootMenus;
	}

	/**
	 * Can return a placeholder parent, such as id 0, that is not in getMenus().
	 */
	public Menu getMenu(int id) throws Exception {
		update();
		return menusById.get(id);
	}

	public Menu getMenuByCode(String code) throws Exception {
		update();
		return menusByCode.get(code);
	}
	
	/**
	 * Clears the user map on every page of this pass before reading, so reused pages lose old
	 * entries. Rows whose page or applied page is unknown are skipped, and a repeated user_id for
	 * one page keeps the last row.
	 */
	private void buildUserAppliedPages(Statement stmt, String sql,
			Map<Integer, Page> localPagesById) throws Exception {

		for(Page page : localPagesById.values())
			page.getUserAppliedMap().clear();

		ResultSet rs = null;

		try {
			rs = stmt.executeQuery(sql);
			Page page;
			Page appliedPage;
			
			while (rs.next()) {
				page = localPagesById.get(rs.getInt("ly_page_id"));
				appliedPage = localPagesById.get(rs.getInt("ly_applied_page_id"));
				
				if (page != null && appliedPage != null)
					page.getUserAppliedMap().put(rs.getInt("user_id"), appliedPage);
			}
		} finally {
			Database.closeObject(rs);
		}
	}

	/**
	 * Same as buildUserAppliedPages but keyed by group_id and writing the group map.
	 */
	private void buildGroupAppliedPages(Statement stmt, String sql,
			Map<Integer, Page> localPagesById) throws Exception {
		
		for(Page page : localPagesById.values())
			page.getGroupAppliedMap().clear();

		ResultSet rs = null;

		try {
			rs = stmt.executeQuery(sql);
			Page page;
			Page appliedPage;
			
			while (rs.next()) {
				page = localPagesById.get(rs.getInt("ly_page_id"));
				appliedPage = localPagesById.get(rs.getInt("ly_applied_page_id"));
				
				if (page != null && appliedPage != null)
					page.getGroupAppliedMap().put(rs.getInt("group_id"), appliedPage);
			}
		} finally {
			Database.closeObject(rs);
		}
	}

	/**
	 * Fills each menu's group-to-access-type map. Old entries on reused menus are replaced once
	 * the query has been read, so a failed query keeps them. Rows with an unknown menu_id are
	 * skipped.
	 */
	private void buildGroupMenus(Statement stmt, String sql, Map<Integer, Menu> localMenusById) throws Exception {
		// Seeding an empty map for every menu means menus with no rows still end with their rights
		// cleared.
		Map<Menu, Map<Integer, Integer>> rightMaps = new HashMap<Menu, Map<Integer, Integer>>();
		for(Menu menu : localMenusById.values())
			rightMaps.put(menu, new HashMap<Integer, Integer>());
		
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery(sql);
			Menu menu;
			
			while (rs.next()) {
				menu = localMenusById.get(rs.getInt("menu_id"));
				
				if (menu != null)
					rightMaps.get(menu).put(rs.getInt("group_id"), rs.getInt("access_type"));
			}
		} finally {
			Database.closeObject(rs);
		}
		for(Map.Entry<Menu, Map<Integer, Integer>> entry : rightMaps.entrySet()) {
			entry.getKey().getRightMap().clear();
			entry.getKey().getRightMap().putAll(entry.getValue());
		}		
	}

	/**
	 * Decides menu access for a user's groups. Access is granted only when the deciding access
	 * type is ACCESS_TYPE_ALLOWED. Returns false for a null list or a null menu. It does not call update() and uses
	 * the rights the menu currently holds.
	 */
	public boolean menuAccessAllowed(List<Integer> groups, Menu menu) throws Exception {
		if (groups == null)
			return false;
		
		if (menu == null)
			return false;
		
		Map<Integer, Integer> rightMap = menu.getRightMap();
		Group g;
		Integer accessType;
		
		// Groups are checked in list order, and the first group whose own entry or an ancestor's
		// entry exists decides. Example: for groups [7, 9], if 7 has no entry but its parent is
		// denied, the result is false without looking at 9.
		for(Integer group : groups) {
			g = AdmHelper.getInstance().getGroup(group.intValue());
			accessType = null;
			
			// Checks the group itself and at most nine ancestors; the walk also stops when a group
			// has no parent.
			for(int i = 0; i < 10; i++) {
				accessType = rightMap.get(g.getId());

				if (accessType != null)
					break;
				
				g = g.getParentGroup();
				
				if (g == null)
					break;
			}
			
			if (accessType != null)
				return accessType.intValue() == AdmHelper.ACCESS_TYPE_ALLOWED;
		}

		// Fallback when no group decided, including an empty group list: the menu's own access
		// type.
		accessType = menu.getAccessType();
		return accessType != null && accessType.intValue() == AdmHelper.ACCESS_TYPE_ALLOWED;
	}
	
	/**
	 * These getters, like getMenus, return the current field directly after update().
	 */
	public List<Layout> getLayouts() throws Exception {
		update();
		return layouts;
	}

	public Map<Integer, Layout> getLayoutsById() throws Exception {
		update();
		return layoutsById;
	}

	public Map<String, Layout> getLayoutsByCode() throws Exception {
		update();
		return layoutsByCode;
	}

	public List<Language> getLanguages() throws Exception {
		update();
		return languages;
	}

	public Map<Integer, Language> getLanguagesById() throws Exception {
		update();
		return languagesById;
	}

	public Map<String, Language> getLanguagesByCode() throws Exception {
		update();
		return languagesByCode;
	}
	
	public List<Skin> getSkins() throws Exception {
		update();
		return skins;
	}

	public Map<Integer, Skin> getSkinsById() throws Exception {
		update();
		return skinsById;
	}

	public Map<String, Skin> getSkinsByCode() throws Exception {
		update();
		return skinsByCode;
	}
	
	public List<Position> getPositions() throws Exception {
		update();
		return positions;
	}

	public Map<Integer, Position> getPositionsById() throws Exception {
		update();
		return positionsById;
	}

	public Map<String, Position> getPositionsByCode() throws Exception {
		update();
		return positionsByCode;
	}
	
	public List<ModuleType> getModuleTypes() throws Exception {
		update();
		return moduleTypes;
	}

	public Map<Integer, ModuleType> getModuleTypesById() throws Exception {
		update();
		return moduleTypesById;
	}

	public Map<String, ModuleType> getModuleTypesByCode() throws Exception {
		update();
		return moduleTypesByCode;
	}
	
	public List<Module> getModules() throws Exception {
		update();
		return modules;
	}

	public Map<Integer, Module> getModulesById() throws Exception {
		update();
		return modulesById;
	}

	public Map<String, Module> getModulesByCode() throws Exception {
		update();
		return modulesByCode;
	}
	
	public List<Page> getPages() throws Exception {
		update();
		return pages;
	}

	public Map<Integer, Page> getPagesById() throws Exception {
		update();
		return pagesById;
	}

	public Map<String, Page> getPagesByCode() throws Exception {
		update();
		return pagesByCode;
	}
	
	public Map<String, List<Page>> getPagesByUri() throws Exception {
		update();
		return pagesByUri;
	}
	
	public List<PageEntry> getPageEntries() throws Exception {
		update();
		return pageEntries;
	}

	public Map<Integer, PageEntry> getPageEntriesById() throws Exception {
		update();
		return pageEntriesById;
	}

	public Map<Page, Map<Position, List<PageEntry>>> getPageEntriesByPage() throws Exception {
		update();
		return pageEntriesByPage;
	}
	
	public List<PageWrapPolicy> getPageWrapPolicies() throws Exception {
		update();
		return pageWrapPolicies;
	}

	public Map<Integer, PageWrapPolicy> getPageWrapPoliciesById() throws Exception {
		update();
		return pageWrapPoliciesById;
	}

	public Map<Page, List<PageWrapPolicy>> getPageWrapPoliciesByPage() throws Exception {
		update();
		return pageWrapPoliciesByPage;
	}
	
	public Layout getLayoutById(Integer id) throws Exception {
		update();
		return layoutsById.get(id);
	}
	
	public Layout getLayoutByCode(String code) throws Exception {
		update();
		return layoutsByCode.get(code);
	}
	
	public Language getLanguageById(Integer id) throws Exception {
		update();
		return languagesById.get(id);
	}

	public Language getLanguageByCode(String code) throws Exception {
		update();
		return languagesByCode.get(code);
	}
	
	public Skin getSkinById(Integer id) throws Exception {
		update();
		return skinsById.get(id);
	}

	public Skin getSkinByCode(String code) throws Exception {
		update();
		return skinsByCode.get(code);
	}
	
	public Position getPositionById(Integer id) throws Exception {
		update();
		return positionsById.get(id);
	}

	public Position getPositionByCode(String code) throws Exception {
		update();
		return positionsByCode.get(code);
	}
	
	public ModuleType getModuleTypeById(Integer id) throws Exception {
		update();
		return moduleTypesById.get(id);
	}

	public ModuleType getModuleTypeByCode(String code) throws Exception {
		update();
		return moduleTypesByCode.get(code);
	}
	
	public Module getModuleById(Integer id) throws Exception {
		update();
		return modulesById.get(id);
	}

	public Module getModuleByCode(String code) throws Exception {
		update();
		return modulesByCode.get(code);
	}
	
	public Page getPageById(Integer id) throws Exception {
		update();
		return pagesById.get(id);
	}

	public Page getPageByCode(String code) throws Exception {
		update();
		return pagesByCode.get(code);
	}

	/**
	 * Finds the page for a uri and host domain, going through pagesByUri.
	 */
	public Page getPageByUri(String domain, String uri) throws Exception {
		update();

		// Only one trailing slash is stripped: "/news/" looks up "/news" and "/" looks up "". Keys
		// are the uris as loaded, so only a page stored without the trailing slash matches such a
		// request.
		if (uri.endsWith("/"))
			uri = uri.substring(0, uri.length() - 1);
		
		List<Page> list = pagesByUri.get(uri);
		
		if (list == null || list.isEmpty())
			return null;
		
		for(Page p : list) {
			String pageDomain = p.getDomain();
			
			// A page with a null or empty domain matches any domain, and the comparison ignores
			// case. The first match in load order wins, so an empty-domain page listed first
			// shadows a domain-specific one.
			if (pageDomain == null || pageDomain.isEmpty() || pageDomain.equalsIgnoreCase(domain))
				return p;
		}
		
		return null;
	}
	
	public PageEntry getPageEntrieById(Integer id) throws Exception {
		update();
		return pageEntriesById.get(id);
	}
	
	/**
	 * Returns null for a page that has no entries.
	 */
	public Map<Position, List<PageEntry>> getPageEntrieByPage(Page page) throws Exception {
		update();
		return pageEntriesByPage.get(page);
	}
	
	public PageWrapPolicy getPageWrapPoliciesById(Integer id) throws Exception {
		update();
		return pageWrapPoliciesById.get(id);
	}
	
	/**
	 * Returns null for a page that has no wrap policies.
	 */
	public List<PageWrapPolicy> getPageWrapPoliciesByPage(Page page) throws Exception {
		update();
		return pageWrapPoliciesByPage.get(page);
	}
	
	/**
	 * Policies are tried in load order, and matches() requires the whole url to fit the regex; the
	 * first policy that matches and whose page passes the same domain rule as getPageByUri
	 * decides.
	 */
	public Page getWrapPageByUrl(String domain, String url) throws Exception {
		for(PageWrapPolicy policy : getPageWrapPolicies())
			if (policy.getUrlRegex().matcher(url).matches()) {
				Page p = policy.getPage();
				// a policy whose page is not loaded is skipped
				if (p == null)
					continue;
				String pageDomain = p.getDomain();
				
				if (pageDomain == null || pageDomain.isEmpty() || pageDomain.equalsIgnoreCase(domain))
					return p;
			}
		
		return null;
	}
	
	/**
	 * Shared instance created on first getInstance call or set through setInstance.
	 */
	private static UIHelper instance;

	/**
	 * Synchronized so concurrent first calls build a single helper, taking the data source from
	 * DataSourceManager and the application id from AdmHelper.
	 */
	public static synchronized UIHelper getInstance() throws Exception {
		if (instance == null)
			instance = new UIHelper(DataSourceManager.getInstance().getDataSource(), AdmHelper.getInstance().getApplicationId());

		return instance;
	}

	/**
	 * Replaces the shared instance; getInstance then returns it instead of building one, and null
	 * makes the next getInstance build a new one.
	 */
	public static void setInstance(UIHelper instance) {
		UIHelper.instance = instance;
	}
}
