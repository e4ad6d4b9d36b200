/*
 * Loads one application's administration data from SQL statements kept in the Data node of the
 * configuration and answers access checks against that in-memory copy. The data covers groups and
 * their members, data types and data classes, modules, IP patterns and schedules. doReload runs
 * each query through one Statement in dependency order and builds new lists and maps in local
 * variables. It then derives per-group and per-user data permissions and only after that swaps the
 * results into the fields; objects whose id was seen in the previous load are reused and refilled
 * in place. Every public getter calls update() before reading its field, and the checks reach the
 * data through those getters, while getInstance builds one shared instance lazily from the wak
 * configuration.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.util.AppException;
import com.tellelor.util.Global;
import com.tellelor.util.Log;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.WakConfig;
import com.tellelor.wak.model.adm.DataClass;
import com.tellelor.wak.model.adm.DataPermission;
import com.tellelor.wak.model.adm.DataPermissionDetail;
import com.tellelor.wak.model.adm.DataType;
import com.tellelor.wak.model.adm.Group;
import com.tellelor.wak.model.adm.GroupUser;
import com.tellelor.wak.model.adm.Ip;
import com.tellelor.wak.model.adm.Module;
import com.tellelor.wak.model.adm.Schedule;
import com.tellelor.wak.model.adm.ScheduleDetail;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Class to handle database operation for wak data
 */
public class AdmHelper extends AbstractWakDbHelper {
    private static final Logger logger=Log.getLogger();
    
    /**
     * Values of the access_type and grant_type columns. The comparisons below test only for
     * ACCESS_TYPE_ALLOWED, so any stored value other than 1 acts as a denial, not just 0.
     */
    public static final int ACCESS_TYPE_DENIED=0;
    public static final int ACCESS_TYPE_ALLOWED=1;
    
    private List<DataClass> dataClasses;
    private Map<Integer,DataClass> dataClassesById;
    /**
     * Data classes grouped by their data type, then keyed by exact class name; a class named * is
     * treated as the wildcard class of its type when permissions are derived.
     */
    private Map<DataType,Map<String,DataClass>> dataClassesByTypeAndName;
    
    private List<DataType> dataTypes;
    private Map<Integer,DataType> dataTypesById;
    private Map<String,DataType> dataTypesByName;
    
    private List<Group> groups;
    private Map<Integer,Group> groupsById;
    private Map<String,Group> groupsByName;
    
    /**
     * Group id to data class to right code to access type, as read from the GroupDataClass query;
     * userDataClassMap below has the same shape keyed by user id.
     */
    private Map<Integer,Map<DataClass,Map<String,Integer>>> groupDataClassMap;
    /**
     * Group id to module to right code to access type; hasModuleRight and getModulePermission
     * consult it while walking a group's parents, and userModuleMap has the same shape keyed by
     * user id.
     */
    private Map<Integer,Map<Module,Map<String,Integer>>> groupModuleMap;
    private Map<Integer,List<Schedule>> groupScheduleMap;
    
    private Map<Integer,Map<DataClass,Map<String,Integer>>> userDataClassMap;
    private Map<Integer,Map<Module,Map<String,Integer>>> userModuleMap;
    private Map<Integer,List<Schedule>> userScheduleMap;
    
    private List<GroupUser> groupUsers;
    /**
     * User id to the ids of the groups the user belongs to, in GroupUser row order.
     */
    private Map<Integer,List<Integer>> groupsByUserId;
    
    private List<Ip> ips;
    private Map<Integer,Ip> ipsById;
    /**
     * Group id to the IP entries attached to that group with their grant type, in query order, so
     * checkIp tests them in that order; ipUserMap is the same keyed by user id.
     */
    private Map<Integer,Map<Ip,Integer>> ipGroupMap;
    private Map<Integer,Map<Ip,Integer>> ipUserMap;
    
    private List<Module> modules;
    private Map<Integer,Module> modulesById;
    private Map<String,Module> modulesByName;
    
    private List<Schedule> schedules;
    private Map<Integer,Schedule> schedulesById;
    
    /**
     * User id to the effective data permission per data type, derived in doReload; users without
     * any UserDataClass row have no entry here.
     */
    private Map<Integer,Map<DataType,DataPermission>> dataPermissionsByUser;
        
    
    /**
     * Shared instance handed out by getInstance; null until first built or after
     * setInstance(null).
     */
    private static AdmHelper instance=null;
    
    /**
     * construct object
     * 
     * @param dataSource
     * @param applicationId 
     */
    public AdmHelper(DataSource dataSource, String applicationId) {
        // Reads nothing itself; all cached fields stay null until doReload has assigned them.
        super(dataSource, applicationId);
    }
    
    /** 
     * Get data access SQL from AdmHelper.dic
     * 
     * @param dataNode
     * @param key
     * @return 
     */
    private String getSqlStatement(DictionaryNode dataNode,String key){
        // Takes the statement stored under the key in the Data node and puts the application id in
        // place of each $applicationId$ token. An empty or undeclared statement is only logged as
        // a warning and is still returned to the caller.
        String result=StringUtil.replaceAll(dataNode.getString(key),"$applicationId$",getApplicationId());
        if (result==null || result.isEmpty()){
            logger.log(Level.WARNING,"Node Data.{0} is not declared in file AdmHelper.dic",key);
        }
        return result;
    }
    
    @Override
    protected void doReload(Connection cn) throws Exception{
        DictionaryNode dataNode=getConfig().getChild("Data");    
        
        // One Statement serves every query in turn; each build method closes its own ResultSet
        // before the next query runs, and the Statement itself is closed in the finally block.
        Statement stmt=null;
        try {
            stmt=cn.createStatement();
            
            // new data objects
            Map<Integer,Group> localGroupsById=new HashMap<>();
            // Groups are read first because the group-user rows are resolved against
            // localGroupsById, which buildGroups fills as a side effect.
            List<Group> localGroups=buildGroups(stmt, getSqlStatement(dataNode,"Group"), localGroupsById);
            // Names are lower-cased as keys so getGroup(String) can match case-insensitively; two
            // groups whose names differ only in case share one key and the later row wins.
            Map<String,Group> localGroupsByName=new HashMap<>();
            for (Group group:localGroups){
                localGroupsByName.put(group.getGroupName().toLowerCase(), group);
            }
            
            List<GroupUser> localGroupUsers=buildGroupUsers(stmt, getSqlStatement(dataNode,"GroupUser"), localGroupsById);
            Map<Integer,List<Integer>> localGroupsByUserId=new HashMap<>();
            // A user in several groups gets each group id appended to one list, in row order; rows
            // whose group is unknown were already dropped by buildGroupUsers.
            for (GroupUser groupUser:localGroupUsers){
                List<Integer> list=localGroupsByUserId.get(groupUser.getUserId());
                if (list==null){
                    list=new ArrayList<>();
                    localGroupsByUserId.put(groupUser.getUserId(), list);
                }
                list.add(groupUser.getGroup().getId());
            }
            
            // Data types must exist before their rights and data classes, which look them up by id
            // in localDataTypesById.
            List<DataType> localDataTypes=buildDataTypes(stmt, getSqlStatement(dataNode,"DataType"));
            Map<Integer,DataType> localDataTypesById=new HashMap<>();
            for (DataType dataType:localDataTypes){
                localDataTypesById.put(dataType.getId(),dataType);
            }
            Map<String,DataType> localDataTypesByName=new HashMap<>();
            for (DataType dataType:localDataTypes){
                localDataTypesByName.put(dataType.getName(),dataType);
            }
            // This and the other detail queries (DataClassDetail, ModuleRight, IpDetail,
            // ScheduleDetail) substitute $applicationId$ directly instead of going through
            // getSqlStatement, so an undeclared key here is not logged.
            buildDataTypeRights(stmt, StringUtil.replaceAll(dataNode.getString("DataTypeRight"),"$applicationId$",getApplicationId()), localDataTypesById);
            
            List<DataClass> localDataClasses=buildDataClasses(stmt, getSqlStatement(dataNode,"DataClass"), localDataTypesById);
            Map<Integer,DataClass> localDataClassesById=new HashMap<>();
            for (DataClass dataClass:localDataClasses){
                localDataClassesById.put(dataClass.getId(),dataClass);
            }
            // Index used by getDataClass(DataType, String); a later class with the same type and
            // name replaces the earlier one in the inner map.
            Map<DataType,Map<String,DataClass>> localDataClassesByTypeAndName=new HashMap<>();            
            for (DataClass dataClass:localDataClasses){
                Map<String,DataClass> map=localDataClassesByTypeAndName.get(dataClass.getDataType());
                if (map==null){
                    map=new HashMap<>();
                    localDataClassesByTypeAndName.put(dataClass.getDataType(), map);
                }
                map.put(dataClass.getName(),dataClass);
            }
            buildDataClassDetails(stmt, StringUtil.replaceAll(dataNode.getString("DataClassDetail"),"$applicationId$",getApplicationId()), localDataClassesById);
            
            // Both permission maps key on the DataClass objects just built, so they must follow
            // the data classes; the class details filled just above are what the second derivation
            // pass copies into allow and deny sets.
            Map<Integer,Map<DataClass,Map<String,Integer>>> localGroupDataClassMap=buildGroupDataClasses(stmt, getSqlStatement(dataNode,"GroupDataClass"), localDataClassesById);
            Map<Integer,Map<DataClass,Map<String,Integer>>> localUserDataClassMap=buildUserDataClasses(stmt, getSqlStatement(dataNode,"UserDataClass"), localDataClassesById);
            
            Map<Integer,Module> localModulesById=new HashMap<>();
            // Like groups, modules may create placeholder parent objects in localModulesById for
            // parent ids that have no row of their own; those are absent from localModules and so
            // from the name index.
            List<Module> localModules=buildModules(stmt, getSqlStatement(dataNode,"Module"), localModulesById);
            Map<String,Module> localModulesByName=new HashMap<>();
            for (Module module:localModules){
                localModulesByName.put(module.getModuleName(), module);
            }
            buildModuleRights(stmt, StringUtil.replaceAll(dataNode.getString("ModuleRight"),"$applicationId$",getApplicationId()), localModulesById);
            
            Map<Integer,Map<Module,Map<String,Integer>>> localGroupModuleMap=buildGroupModules(stmt, getSqlStatement(dataNode,"GroupModule"), localModulesById);
            Map<Integer,Map<Module,Map<String,Integer>>> localUserModuleMap=buildUserModules(stmt, getSqlStatement(dataNode,"UserModule"), localModulesById);
            
            // IP entries first, then their patterns and the group and user attachments, because
            // the later queries look IPs up by id.
            List<Ip> localIps=buildIps(stmt, getSqlStatement(dataNode,"Ip"));
            Map<Integer,Ip> localIpsById=new HashMap<>();
            for (Ip ip:localIps){
                localIpsById.put(ip.getId(),ip);
            }
            buildIpDetails(stmt, StringUtil.replaceAll(dataNode.getString("IpDetail"),"$applicationId$",getApplicationId()), localIpsById);
            Map<Integer,Map<Ip,Integer>> localIpGroupMap=buildIpGroupMap(stmt, getSqlStatement(dataNode,"IpGroup"), localIpsById);
            Map<Integer,Map<Ip,Integer>> localIpUserMap=buildIpUserMap(stmt, getSqlStatement(dataNode,"IpUser"), localIpsById);
            
            // Schedules first, then their details and the group and user attachments, for the same
            // lookup-by-id reason.
            List<Schedule> localSchedules=buildSchedules(stmt, getSqlStatement(dataNode,"Schedule"));
            Map<Integer,Schedule> localSchedulesById=new HashMap<>();
            for (Schedule schedule:localSchedules){
                localSchedulesById.put(schedule.getId(),schedule);
            }
            buildScheduleDetails(stmt, StringUtil.replaceAll(dataNode.getString("ScheduleDetail"),"$applicationId$",getApplicationId()), localSchedulesById);
            Map<Integer,List<Schedule>> localGroupScheduleMap=buildGroupScheduleMap(stmt, getSqlStatement(dataNode,"GroupSchedule"), localSchedulesById);
            Map<Integer,List<Schedule>> localUserScheduleMap=buildUserScheduleMap(stmt, getSqlStatement(dataNode,"UserSchedule"), localSchedulesById);
            
            // Derives each group's data permissions. The map on the group object is cleared and
            // refilled with an empty DataPermission per data type because Group objects can be
            // reused from the previous load; groups with no GroupDataClass rows keep these empty
            // entries.
            for (Group group:localGroups){                
                Map<DataType,DataPermission> permissionMap=group.getDataPermissionMap();
                permissionMap.clear();
                for (DataType dataType:localDataTypes){
                    permissionMap.put(dataType,new DataPermission());
                }
                
                Map<DataClass,Map<String,Integer>> dataClassPermission=localGroupDataClassMap.get(group.getId());
                if (dataClassPermission==null){
                    continue;
                }
                
                // First pass: only the wildcard class * of a type counts. It marks a right as
                // generally allowed or denied for that type through the flags, creating the detail
                // entry when the right code is new.
                for (Map.Entry<DataClass,Map<String,Integer>> dataClassEntry:dataClassPermission.entrySet()){
                    DataClass dataClass=dataClassEntry.getKey();
                    if (!dataClass.getName().equals("*")){
                        continue;
                    }
                    
                    DataType dataType=dataClass.getDataType();
                    DataPermission dataPermission=permissionMap.get(dataType);
                    
                    for (Map.Entry<String,Integer> entry:dataClassEntry.getValue().entrySet()){
                        String rightCode=entry.getKey();                        
                        int accessType=entry.getValue();
                        DataPermissionDetail dataPermissionDetail=dataPermission.getPermissionDetails().get(rightCode);
                        if (dataPermissionDetail==null){
                            dataPermissionDetail=new DataPermissionDetail();
                            dataPermission.getPermissionDetails().put(rightCode,dataPermissionDetail);
                        }
                        if (accessType==ACCESS_TYPE_ALLOWED){
                            dataPermissionDetail.setHasAllowAccessType(true);
                        }
                        else{
                            dataPermissionDetail.setHasDenyAccessType(true);
                        }
                    }
                }
                
                // Second pass: each named class adds all its detail values to the allow or deny
                // set of the right. Example: * grants R and class North with details N1 and N2
                // denies R; the R detail ends with the allow flag set and denyValues {N1, N2}.
                for (Map.Entry<DataClass,Map<String,Integer>> dataClassEntry:dataClassPermission.entrySet()){
                    DataClass dataClass=dataClassEntry.getKey();
                    if (dataClass.getName().equals("*")){
                        continue;
                    }
                    
                    DataType dataType=dataClass.getDataType();
                    DataPermission dataPermission=permissionMap.get(dataType);
                    
                    for (Map.Entry<String,Integer> entry:dataClassEntry.getValue().entrySet()){
                        String rightCode=entry.getKey();                        
                        int accessType=entry.getValue();
                        DataPermissionDetail dataPermissionDetail=dataPermission.getPermissionDetails().get(rightCode);
                        if (dataPermissionDetail==null){
                            dataPermissionDetail=new DataPermissionDetail();
                            dataPermission.getPermissionDetails().put(rightCode,dataPermissionDetail);
                        }
                        if (accessType==ACCESS_TYPE_ALLOWED){
                            dataPermissionDetail.getAllowValues().addAll(dataClass.getDetails());
                        }
                        else{
                            dataPermissionDetail.getDenyValues().addAll(dataClass.getDetails());
                        }
                    }
                }
            }
            
            // Same two-pass derivation for users, but the results go into a new map keyed by user
            // id instead of onto an object; only users with at least one UserDataClass row get an
            // entry.
            Map<Integer,Map<DataType,DataPermission>> localDataPermissionsByUser=new HashMap<>();
            for (Map.Entry<Integer,Map<DataClass,Map<String,Integer>>> entry:localUserDataClassMap.entrySet()){
                int userId=entry.getKey();
                Map<DataClass,Map<String,Integer>> dataClassPermission=entry.getValue();
                
                Map<DataType,DataPermission> permissionMap=new HashMap<>();
                for (DataType dataType:localDataTypes){
                    permissionMap.put(dataType,new DataPermission());
                }
                
                localDataPermissionsByUser.put(userId,permissionMap);
                
                if (dataClassPermission==null){
                    continue;
                }
                
                for (Map.Entry<DataClass,Map<String,Integer>> dataClassEntry:dataClassPermission.entrySet()){
                    DataClass dataClass=dataClassEntry.getKey();
                    if (!dataClass.getName().equals("*")){
                        continue;
                    }
                    
                    DataType dataType=dataClass.getDataType();
                    DataPermission dataPermission=permissionMap.get(dataType);
                    
                    for (Map.Entry<String,Integer> rightEntry:dataClassEntry.getValue().entrySet()){
                        String rightCode=rightEntry.getKey();                        
                        int accessType=rightEntry.getValue();
                        DataPermissionDetail dataPermissionDetail=dataPermission.getPermissionDetails().get(rightCode);
                        if (dataPermissionDetail==null){
                            dataPermissionDetail=new DataPermissionDetail();
                            dataPermission.getPermissionDetails().put(rightCode,dataPermissionDetail);
                        }
                        if (accessType==ACCESS_TYPE_ALLOWED){
                            dataPermissionDetail.setHasAllowAccessType(true);
                        }
                        else{
                            dataPermissionDetail.setHasDenyAccessType(true);
                        }
                    }
                }
                
                for (Map.Entry<DataClass,Map<String,Integer>> dataClassEntry:dataClassPermission.entrySet()){
                    DataClass dataClass=dataClassEntry.getKey();
                    if (dataClass.getName().equals("*")){
                        continue;
                    }
                    
                    DataType dataType=dataClass.getDataType();
                    DataPermission dataPermission=permissionMap.get(dataType);
                    
                    for (Map.Entry<String,Integer> rightEntry:dataClassEntry.getValue().entrySet()){
                        String rightCode=rightEntry.getKey();                        
                        int accessType=rightEntry.getValue();
                        DataPermissionDetail dataPermissionDetail=dataPermission.getPermissionDetails().get(rightCode);
                        if (dataPermissionDetail==null){
                            dataPermissionDetail=new DataPermissionDetail();
                            dataPermission.getPermissionDetails().put(rightCode,dataPermissionDetail);
                        }
                        if (accessType==ACCESS_TYPE_ALLOWED){
                            dataPermissionDetail.getAllowValues().addAll(dataClass.getDetails());
                        }
                        else{
                            dataPermissionDetail.getDenyValues().addAll(dataClass.getDetails());
                        }
                    }
                }
            }
            
            // All fields are replaced together only after every query and derivation has
            // succeeded, so an exception earlier leaves the fields on the previous load's maps and
            // lists.
            groups=localGroups;
            groupsById=localGroupsById;
            groupsByName=localGroupsByName;
            
            groupUsers=localGroupUsers;
            groupsByUserId=localGroupsByUserId;
            
            dataTypes=localDataTypes;
            dataTypesById=localDataTypesById;
            dataTypesByName=localDataTypesByName;
            
            dataClasses=localDataClasses;
            dataClassesById=localDataClassesById;
            dataClassesByTypeAndName=localDataClassesByTypeAndName;
            
            groupDataClassMap=localGroupDataClassMap;
            userDataClassMap=localUserDataClassMap;
            
            dataPermissionsByUser=localDataPermissionsByUser;
            
            modules=localModules;
            modulesById=localModulesById;
            modulesByName=localModulesByName;
            
            groupModuleMap=localGroupModuleMap;
            userModuleMap=localUserModuleMap;
            
            ips=localIps;
            ipsById=localIpsById;
            ipGroupMap=localIpGroupMap;
            ipUserMap=localIpUserMap;
            
            schedules=localSchedules;
            schedulesById=localSchedulesById;
            groupScheduleMap=localGroupScheduleMap;
            userScheduleMap=localUserScheduleMap;
        } finally {
            Database.closeObject(stmt);
        }
    }
    
    /**
     * Check if given ip address is allowed for specified user or its groups
     * 
     * @param ipAddress
     * @param userId
     * @param groups
     * @throws AppException if ip address is not allowed 
     * @throws Exception if error occured 
     */
    public void checkIp(InetAddress ipAddress,int userId,List<Integer> groups) throws Exception{
        // The textual address from getHostAddress is what every pattern is matched against as a
        // whole; an empty one is rejected with the same code FTL-00022 that a denial uses.
        String hostAddress=ipAddress.getHostAddress();
        if (hostAddress==null || hostAddress.length()==0){
            throw new AppException("FTL-00022",hostAddress);            
        }
        
        // check if user is allowed to access this ip address
        Map<Ip,Integer> ipMap=getIpUserMap().get(userId);
        // Decision order is user entries, then groups with their ancestors, then the global list;
        // within a level the first pattern that matches decides. A matching user entry allows or
        // denies outright, so it overrides any group or global entry.
        if (ipMap!=null){
            for (Map.Entry<Ip,Integer> ipEntry:ipMap.entrySet()){
                Ip ip=ipEntry.getKey();
                for (Pattern pattern:ip.getDetails()){
                    if (pattern.matcher(hostAddress).matches()){
                        if (ipEntry.getValue()==ACCESS_TYPE_ALLOWED){
                            return;
                        }
                        else{
                            throw new AppException("FTL-00022",hostAddress);
                        }
                    }
                }
            }
        }
        
        // check if user's groups is allowed to access this ip address
        if (groups!=null){
            for (Integer group:groups){
                Group g=getGroup(group);
                
                // Each group and at most nine ancestors are checked, nearest first; the bound of
                // ten steps also ends the walk if parent links form a cycle.
                for (int i=0;i<10 && g!=null;i++){
                    Map<Ip,Integer> groupIpMap=getIpGroupMap().get(g.getId());                    
                    // Moving to the parent before the null check lets continue still climb the
                    // chain when a group has no IP entries.
                    g=g.getParentGroup();
                    if (groupIpMap==null){
                        continue;
                    }
                    
                    for (Map.Entry<Ip,Integer> ipEntry:groupIpMap.entrySet()){
                        Ip ip=ipEntry.getKey();
                        for (Pattern pattern:ip.getDetails()){
                            if (pattern.matcher(hostAddress).matches()){
                                if (ipEntry.getValue()==ACCESS_TYPE_ALLOWED){
                                    return;
                                }
                                else{
                                    throw new AppException("FTL-00022",hostAddress);
                                }
                            }
                        }
                    }
                }   
            }
        }
        
        // check if ip address is a global allowed one
        for (Ip ip:getIps()){
            // Global level: every IP entry in load order, judged by the entry's own grant type
            // instead of an attachment. If nothing matches here either, the method falls through
            // and returns, so an address that no pattern matches is accepted.
            for (Pattern pattern:ip.getDetails()){
                if (pattern.matcher(hostAddress).matches()){
                    if (ip.getGrantType()==ACCESS_TYPE_ALLOWED){
                        return;
                    }
                    else{
                        throw new AppException("FTL-00022",hostAddress);
                    }
                }
            }
        }
    }
    
    /**
     * Check if user is allowed to access now
     * 
     * @param userId
     * @param groups
     * @throws AppException if user is denied to access now
     * @throws Exception if error occured 
     */
    public void checkAccessTime(int userId,List<Integer> groups) throws Exception{
        // The weekday uses Calendar numbering, Sunday 1 to Saturday 7, and is compared with the
        // stored day_id; the time of day is formatted with Global.TIME_FORMAT so it can be
        // compared as a string.
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(new Date());
        int dayId=calendar.get(Calendar.DAY_OF_WEEK);
        String time=StringUtil.format(calendar.getTime(), Global.TIME_FORMAT);
        
        // check if user is allowed to access now
        List<Schedule> localSchedules=getUserScheduleMap().get(userId);
        // A detail admits the moment when its day matches and the time lies between start and end,
        // both inclusive; a null or empty bound leaves that side open. Bounds are compared as
        // strings, so they must be stored in the same fixed-width form as the formatted time.
        // Example with times like 08:00 and 17:30: at 12:15 both comparisons pass and the method
        // returns.
        if (localSchedules!=null){
            for (Schedule schedule:localSchedules){
                for (ScheduleDetail detail:schedule.getDetails()){
                    String startTime=detail.getStartTime();
                    String endTime=detail.getEndTime();
                    if (detail.getDayId()==dayId &&
                        (startTime==null || startTime.isEmpty() || startTime.compareTo(time)<=0) &&
                        (endTime==null || endTime.isEmpty() || endTime.compareTo(time)>=0)){
                        return;
                    }
                }
            }
        }
        
        // Schedules only grant access: a user with no matching schedule and a null group list is
        // refused with FTL-00015.
        if (groups==null){
            throw new AppException("FTL-00015");
        }
        
        // check if user's groups is allowed to access now
        for (Integer group:groups){
            Group g=getGroup(group);
            
            // Each group and up to nine ancestors are checked nearest first, advancing before the
            // null check so continue keeps climbing; the first detail that admits the current time
            // ends the check successfully.
            for (int i=0;i<10 && g!=null;i++){
                List<Schedule> groupSchedules=getGroupScheduleMap().get(g.getId());
                g=g.getParentGroup();
                if (groupSchedules==null){
                    continue;
                }

                for (Schedule schedule:groupSchedules){
                    for (ScheduleDetail detail:schedule.getDetails()){
                        String startTime=detail.getStartTime();
                        String endTime=detail.getEndTime();
                        if (detail.getDayId()==dayId &&
                            (startTime==null || startTime.isEmpty() || startTime.compareTo(time)<=0) &&
                            (endTime==null || endTime.isEmpty() || endTime.compareTo(time)>=0)){
                            return;
                        }
                    }
                }
            }   
        }
        
        // all time not allowed must fail
        throw new AppException("FTL-00015");
    }
    
    /**
     * Check if specified user or groups is allowed to access to specified module
     * 
     * @param userId
     * @param groups
     * @param moduleName
     * @param rightCode
     * @throws Exception if error occured
     */
    public void checkModuleRight(int userId,List<Integer> groups,String moduleName,String rightCode) throws Exception{
        // An unknown module name also ends in FTL-00014, because hasModuleRight returns false for
        // it; the right code and module name are passed quoted as the message arguments.
        if (!hasModuleRight(userId, groups, moduleName, rightCode)){
            throw new AppException("FTL-00014",new String[]{"'"+rightCode+"'","'"+moduleName+"'"});
        }
    }
    
    /**
     * Check if specified user or groups is allowed to access to specified module
     * 
     * @param userId
     * @param groups
     * @param moduleName
     * @param rightCode
     * @return
     * @throws Exception if error occured
     */
    public boolean hasModuleRight(int userId,List<Integer> groups,String moduleName,String rightCode) throws Exception{
        // Exact name lookup through the name index; a module that exists only as a placeholder
        // parent has no name entry and counts as unknown.
        Module module=getModuleByName(moduleName);
        if (module==null){
            return false;
        }
        
        return hasModuleRight(userId,groups,module,rightCode);
    }
    
    /** 
     * Check if user has right to access module. The rule is apply
     * following order
     * 
     * User right
     * Group right (nearest parent)
     * Module right
     * 
     * @param userId
     * @param groups
     * @param module
     * @param rightCode
     * @return
     * @throws Exception 
     */
    public boolean hasModuleRight(int userId,List<Integer> groups,Module module,String rightCode) throws Exception{
        // The first explicit entry for the right code decides, whether it allows or denies: user
        // entries, then groups in list order each walking up to nine ancestors, then the module's
        // own right map. Example: the user has no entry, group G allows W and its parent denies W;
        // the result is true because G is nearer.
        Map<Module,Map<String,Integer>> moduleMap=getUserModuleMap().get(userId);
        if (moduleMap!=null){
            Map<String,Integer> rightMap=moduleMap.get(module);
            if (rightMap!=null){
                Integer grantType=rightMap.get(rightCode);
                if (grantType!=null){
                    return grantType==ACCESS_TYPE_ALLOWED;
                }
            }
        }
        
        // With a null group list the module's default rights are not consulted either, and the
        // answer is false.
        if (groups==null){
            return false;
        }
        
        // check if user's groups is allowed to access module
        for (Integer group:groups){
            Group g=getGroup(group);
            
            for (int i=0;i<10 && g!=null;i++){
                Map<Module,Map<String,Integer>> groupModules=getGroupModuleMap().get(g.getId());
                // Advanced before the null check so continue still moves up the chain for groups
                // without module entries.
                g=g.getParentGroup();
                if (groupModules==null){
                    continue;
                }

                Map<String,Integer> rightMap=groupModules.get(module);
                if (rightMap!=null){
                    Integer grantType=rightMap.get(rightCode);
                    if (grantType!=null){
                        return grantType==ACCESS_TYPE_ALLOWED;
                    }
                }
            }   
        }
        
        // Module defaults come last; a missing right map or right code means no access.
        Map<String,Integer> rightMap=module.getRightMap();
        if (rightMap==null){
            return false;
        }

        Integer grantType=rightMap.get(rightCode);
        return grantType!=null && grantType==ACCESS_TYPE_ALLOWED;
    }
    
    /**
     * Get permissions of the given user or groups on the given module.
     * The rule is apply following order
     * 
     * User permission
     * Group permission (nearest parent)
     * Module permission
     * 
     * @param userId
     * @param groups
     * @param moduleName
     * @return
     * @throws Exception 
     */
    public String getModulePermission(int userId,List<Integer> groups,String moduleName) throws Exception{
        // An unknown module yields an empty string rather than an exception.
        Module module=getModuleByName(moduleName);
        if (module==null){
            return "";
        }
        
        // Rights are merged with the same precedence as hasModuleRight: a right code already
        // present is never overwritten. User entries therefore beat group entries, earlier and
        // nearer groups beat later and farther ones, and module defaults only fill gaps. A denying
        // entry still occupies its key and blocks lower levels.
        Map<String,Integer> mergedRightMap=null;
        
        Map<Module,Map<String,Integer>> moduleMap=getUserModuleMap().get(userId);
        if (moduleMap!=null){
            Map<String,Integer> rightMap=moduleMap.get(module);
            if (rightMap!=null){
                // Copied so the merge below never writes into the loaded user map.
                mergedRightMap=new HashMap<>(rightMap);
            }
        }
        
        // check if user's groups is allowed to access module
        if (groups!=null){
            for (Integer group:groups){
                Group g=getGroup(group);

                for (int i=0;i<10 && g!=null;i++){
                    Map<Module,Map<String,Integer>> groupModules=getGroupModuleMap().get(g.getId());
                    g=g.getParentGroup();
                    if (groupModules==null){
                        continue;
                    }

                    Map<String,Integer> rightMap=groupModules.get(module);
                    if (rightMap!=null){
                        if (mergedRightMap==null){
                            mergedRightMap=new HashMap<>(rightMap);
                        }
                        else{
                            for (Map.Entry<String,Integer> rightEntry:rightMap.entrySet()){
                                if (!mergedRightMap.containsKey(rightEntry.getKey())){
                                    mergedRightMap.put(rightEntry.getKey(),rightEntry.getValue());
                                }
                            }
                        }
                    }
                }   
            }
        }
        
        Map<String,Integer> rightMap=module.getRightMap();
        if (rightMap!=null){
            if (mergedRightMap==null){
                mergedRightMap=new HashMap<>(rightMap);
            }
            else{
                for (Map.Entry<String,Integer> rightEntry:rightMap.entrySet()){
                    if (!mergedRightMap.containsKey(rightEntry.getKey())){
                        mergedRightMap.put(rightEntry.getKey(),rightEntry.getValue());
                    }
                }
            }
        }
        
        if (mergedRightMap==null){
            return "";
        }
        
        
        // The result concatenates the allowed right codes with no separator, in HashMap iteration
        // order, which is unspecified. Example: the user denies W, a group allows W and R, the
        // module allows D; the merged map is W=0, R=1, D=1, giving R and D in either order, such
        // as RD.
        StringBuilder result=new StringBuilder();
        for (Map.Entry<String,Integer> rightEntry:mergedRightMap.entrySet()){
            if (rightEntry.getValue()!=null && rightEntry.getValue()==ACCESS_TYPE_ALLOWED){
                result.append(rightEntry.getKey());
            }
        }
        return result.toString();
    }
    
    /**
     * Build data classes from the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localDataTypesById
     * @return
     * @throws Exception 
     */
    private List<DataClass> buildDataClasses(Statement stmt,String sql,Map<Integer,DataType> localDataTypesById) throws Exception{
        // Each row reuses the DataClass instance with the same id from the previous load when
        // there is one, so holders of that instance see the refreshed values. The data type is
        // looked up among the newly loaded types and is null if its id is unknown.
        List<DataClass> list=new ArrayList<>();
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int id=rs.getInt("data_class_id");
                DataClass object=null;
                if (dataClassesById!=null){
                    object=dataClassesById.get(id);
                }
                if (object==null){
                    object=new DataClass();
                    object.setId(id);
                }

                object.setDataType(localDataTypesById.get(rs.getInt("data_type_id")));
                object.setName(rs.getString("name"));
                object.setDescription(rs.getString("description"));
                list.add(object);
            }
        } finally {
            Database.closeObject(rs);
        }
        
        return list;
    }
    
    public List<DataClass> getDataClasses() throws Exception{
        update();
        return dataClasses;
    }
    
    public DataClass getDataClass(int id) throws Exception{
        update();
        return dataClassesById.get(id);
    }
    
    /**
     * Exact, case-sensitive name match within the given type; null when the type has no classes or
     * none with that name.
     */
    public DataClass getDataClass(DataType dataType,String name) throws Exception{
        update();
        Map<String,DataClass> map=dataClassesByTypeAndName.get(dataType);
        if (map==null){
            return null;
        }
        
        return map.get(name);
    }
    
    /**
     * 
     * @param stmt
     * @param sql
     * @param localDataClassesById
     * @throws Exception 
     */
    private void buildDataClassDetails(Statement stmt,String sql,Map<Integer,DataClass> localDataClassesById) throws Exception{
        // Details of reused classes are cleared first so values from the previous load do not
        // accumulate; each row then appends its value to the class with that id.
        for (DataClass dataClass:localDataClassesById.values()){
            dataClass.getDetails().clear();
        }
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                DataClass dataClass=localDataClassesById.get(rs.getInt("data_class_id"));
                dataClass.getDetails().add(rs.getString("value"));
            }
        } finally {
            Database.closeObject(rs);
        }
    }
    
    /**
     * Build data types from the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @return
     * @throws Exception 
     */
    private List<DataType> buildDataTypes(Statement stmt,String sql) throws Exception{
        // Reuses the DataType instance of the previous load for a known id and overwrites its
        // name, description and sql_command.
        List<DataType> list=new ArrayList<>();
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int id=rs.getInt("data_type_id");
                DataType object=null;
                if (dataTypesById!=null){
                    object=dataTypesById.get(id);
                }
                if (object==null){
                    object=new DataType();
                    object.setId(id);
                }

                object.setName(rs.getString("name"));
                object.setDescription(rs.getString("description"));
                object.setSqlCommand(rs.getString("sql_command"));
                list.add(object);
            }
        } finally {
            Database.closeObject(rs);
        }
        
        return list;
    }
    
    public List<DataType> getDataTypes() throws Exception{
        update();
        return dataTypes;
    }
    
    public DataType getDataType(int id) throws Exception{
        update();
        return dataTypesById.get(id);
    }
    
    /**
     * Exact name match; unlike group names, data type names are not lower-cased.
     */
    public DataType getDataType(String name) throws Exception{
        update();
        return dataTypesByName.get(name);
    }
    
    /**
     * 
     * @param stmt
     * @param sql
     * @throws Exception 
     */
    private void buildDataTypeRights(Statement stmt,String sql,Map<Integer,DataType> localDataTypesById) throws Exception{
        // Right maps of reused types are emptied before refilling, and for a repeated right code
        // of one type the last row wins. These maps are the defaults getDataPermissionResult falls
        // back to when no user or group source sets a flag.
        for (DataType dataType:localDataTypesById.values()){
            dataType.getRightMap().clear();
        }
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                DataType dataType=localDataTypesById.get(rs.getInt("data_type_id"));
                dataType.getRightMap().put(rs.getString("right_code"),rs.getInt("access_type"));
            }
        } finally {
            Database.closeObject(rs);
        }
    }
    
    /**
     * Build group objects from the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localGroupsById
     * @return
     * @throws Exception 
     */
    private List<Group> buildGroups(Statement stmt,String sql,Map<Integer,Group> localGroupsById) throws Exception{
        List<Group> list=new ArrayList<>();
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                // Lookup order for a group id: the previous load's instance, then one already
                // created in this load (possibly as a placeholder parent of an earlier row), then
                // a new object. This keeps one instance per id even when a child row arrives
                // before its parent's row.
                Integer id=rs.getInt("group_id");
                Group object=null;
                if (groupsById!=null){
                    object=groupsById.get(id);
                }
                if (object==null){
                    object=localGroupsById.get(id);
                }
                if (object==null){
                    object=new Group();
                    object.setId(id);
                }
                localGroupsById.put(id,object);
                
                // Every row gets a parent object; a parent id with no row of its own becomes a
                // placeholder group built with only its id. getInt returns 0 for SQL NULL, so a
                // group with no parent points to a placeholder with id 0 unless a group 0 exists.
                // Placeholders sit in localGroupsById but not in the returned list.
                Integer parentId=rs.getInt("parent_group");
                Group parent=null;
                if (groupsById!=null){
                    parent=groupsById.get(parentId);
                }
                if (parent==null){
                    parent=localGroupsById.get(parentId);
                }
                if (parent==null){
                    parent=new Group();
                    parent.setId(parentId);
                }
                localGroupsById.put(parentId,parent);

                object.setGroupName(rs.getString("group_name"));
                object.setDescription(rs.getString("description"));
                object.setStatus(rs.getInt("status"));
                object.setParentGroup(parent);
                list.add(object);
            }
        } finally {
            Database.closeObject(rs);
        }
        
        // Children are rebuilt from scratch because group objects are reused across reloads.
        // Without the clear, children would pile up on every reload; placeholders included.
        for (Group group:localGroupsById.values()){
            group.getChildren().clear();
        }
        // Only rows of this load are attached as children, so a placeholder shows up as a parent
        // but never in a child list.
        for (Group group:list){
            if (group.getParentGroup()!=null){
                group.getParentGroup().getChildren().add(group);
            }
        }
        
        return list;
    }
    
    public List<Group> getGroups() throws Exception{
        update();
        return groups;
    }
    
    /**
     * May return a placeholder parent group for an id that appears only as a parent_group value.
     */
    public Group getGroup(int id) throws Exception{
        update();
        return groupsById.get(id);
    }
    
    /**
     * Names match case-insensitively through the lower-cased index; the name must not be null,
     * since toLowerCase is called on it.
     */
    public Group getGroup(String name) throws Exception{
        update();
        return groupsByName.get(name.toLowerCase());
    }
    
    /**
     * Build group - data class mapping stored in the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localDataClassesById
     * @return
     * @throws Exception 
     */
    private Map<Integer,Map<DataClass,Map<String,Integer>>> buildGroupDataClasses(Statement stmt,String sql,Map<Integer,DataClass> localDataClassesById) throws Exception{
        // Nests rows by group id, then data class, then right code, storing access_type; a
        // repeated combination keeps the last row's value. The data class is resolved among the
        // newly loaded classes, not the previous ones.
        Map<Integer,Map<DataClass,Map<String,Integer>>> map=new HashMap<>();
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int groupId=rs.getInt("group_id");
                Map<DataClass,Map<String,Integer>> dataClassMap=map.get(groupId);
                if (dataClassMap==null){
                    dataClassMap=new HashMap<>();
                    map.put(groupId,dataClassMap);
                }
                DataClass dataClass=localDataClassesById.get(rs.getInt("data_class_id"));
                Map<String,Integer> rightMap=dataClassMap.get(dataClass);
                if (rightMap==null){
                    rightMap=new HashMap<>();
                    dataClassMap.put(dataClass,rightMap);
                }
                rightMap.put(rs.getString("right_code"),rs.getInt("access_type"));
            }
        } finally {
            Database.closeObject(rs);
        }
        return map;
    }
    
    public Map<Integer,Map<DataClass,Map<String,Integer>>> getGroupDataClassMap() throws Exception{
        update();
        return groupDataClassMap;
    }
    
    /**
     * Build group - module mapping stored in the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localModulesById
     * @return
     * @throws Exception 
     */
    private Map<Integer,Map<Module,Map<String,Integer>>> buildGroupModules(Statement stmt,String sql,Map<Integer,Module> localModulesById) throws Exception{
        // Same nesting as buildGroupDataClasses with modules resolved among the newly loaded ones;
        // the last row wins for a repeated group, module and right code.
        Map<Integer,Map<Module,Map<String,Integer>>> map=new HashMap<>();
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int groupId=rs.getInt("group_id");
                Map<Module,Map<String,Integer>> moduleMap=map.get(groupId);
                if (moduleMap==null){
                    moduleMap=new HashMap<>();
                    map.put(groupId,moduleMap);
                }
                Module module=localModulesById.get(rs.getInt("module_id"));
                Map<String,Integer> rightMap=moduleMap.get(module);
                if (rightMap==null){
                    rightMap=new HashMap<>();
                    moduleMap.put(module,rightMap);
                }
                rightMap.put(rs.getString("right_code"),rs.getInt("access_type"));
            }
        } finally {
            Database.closeObject(rs);
        }
        return map;
    }
    
    public Map<Integer,Map<Module,Map<String,Integer>>> getGroupModuleMap() throws Exception{
        update();
        return groupModuleMap;
    }
    
    /**
     * Build group - schedule mapping stored in the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localSchedulesById
     * @return
     * @throws Exception 
     */
    private Map<Integer,List<Schedule>> buildGroupScheduleMap(Statement stmt,String sql,Map<Integer,Schedule> localSchedulesById) throws Exception{
        // Each row appends one schedule to the group's list in row order, so a schedule listed
        // twice for a group is checked twice.
        Map<Integer,List<Schedule>> map=new HashMap<>();
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int groupId=rs.getInt("group_id");
                List<Schedule> localSchedules=map.get(groupId);
                if (localSchedules==null){
                    localSchedules=new ArrayList<>();
                    map.put(groupId,localSchedules);
                }
                localSchedules.add(localSchedulesById.get(rs.getInt("schedule_id")));
            }
        } finally {
            Database.closeObject(rs);
        }
        return map;
    }
    
    public Map<Integer,List<Schedule>> getGroupScheduleMap() throws Exception{
        update();
        return groupScheduleMap;
    }
    
    /**
     * Build user - data class mapping stored in the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localDataClassesById
     * @return
     * @throws Exception 
     */
    private Map<Integer,Map<DataClass,Map<String,Integer>>> buildUserDataClasses(Statement stmt,String sql,Map<Integer,DataClass> localDataClassesById) throws Exception{
        // Same shape and last-row-wins rule as buildGroupDataClasses, keyed by user_id.
        Map<Integer,Map<DataClass,Map<String,Integer>>> map=new HashMap<>();
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int userId=rs.getInt("user_id");
                Map<DataClass,Map<String,Integer>> dataClassMap=map.get(userId);
                if (dataClassMap==null){
                    dataClassMap=new HashMap<>();
                    map.put(userId,dataClassMap);
                }
                DataClass dataClass=localDataClassesById.get(rs.getInt("data_class_id"));
                Map<String,Integer> rightMap=dataClassMap.get(dataClass);
                if (rightMap==null){
                    rightMap=new HashMap<>();
                    dataClassMap.put(dataClass,rightMap);
                }
                rightMap.put(rs.getString("right_code"),rs.getInt("access_type"));
            }
        } finally {
            Database.closeObject(rs);
        }
        return map;
    }
    
    public Map<Integer,Map<DataClass,Map<String,Integer>>> getUserDataClassMap() throws Exception{
        update();
        return userDataClassMap;
    }
    
    /**
     * Build user - module mapping stored in the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localModulesById
     * @return
     * @throws Exception 
     */
    private Map<Integer,Map<Module,Map<String,Integer>>> buildUserModules(Statement stmt,String sql,Map<Integer,Module> localModulesById) throws Exception{
        // Same shape as buildGroupModules, keyed by user_id; hasModuleRight reads this map before
        // any group.
        Map<Integer,Map<Module,Map<String,Integer>>> map=new HashMap<>();
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int userId=rs.getInt("user_id");
                Map<Module,Map<String,Integer>> moduleMap=map.get(userId);
                if (moduleMap==null){
                    moduleMap=new HashMap<>();
                    map.put(userId,moduleMap);
                }
                Module module=localModulesById.get(rs.getInt("module_id"));
                Map<String,Integer> rightMap=moduleMap.get(module);
                if (rightMap==null){
                    rightMap=new HashMap<>();
                    moduleMap.put(module,rightMap);
                }
                rightMap.put(rs.getString("right_code"),rs.getInt("access_type"));
            }
        } finally {
            Database.closeObject(rs);
        }
        return map;
    }
    
    public Map<Integer,Map<Module,Map<String,Integer>>> getUserModuleMap() throws Exception{
        update();
        return userModuleMap;
    }
    
    /**
     * Build user - schedule mapping stored in the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localSchedulesById
     * @return
     * @throws Exception 
     */
    private Map<Integer,List<Schedule>> buildUserScheduleMap(Statement stmt,String sql,Map<Integer,Schedule> localSchedulesById) throws Exception{
        // Same as buildGroupScheduleMap, keyed by user_id.
        Map<Integer,List<Schedule>> map=new HashMap<>();
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int userId=rs.getInt("user_id");
                List<Schedule> localSchedules=map.get(userId);
                if (localSchedules==null){
                    localSchedules=new ArrayList<>();
                    map.put(userId,localSchedules);
                }
                localSchedules.add(localSchedulesById.get(rs.getInt("schedule_id")));
            }
        } finally {
            Database.closeObject(rs);
        }
        return map;
    }
    
    public Map<Integer,List<Schedule>> getUserScheduleMap() throws Exception{
        update();
        return userScheduleMap;
    }
    
    /**
     * Build group - user mapping stored in the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localGroupsById
     * @return
     * @throws Exception 
     */
    private List<GroupUser> buildGroupUsers(Statement stmt,String sql,Map<Integer,Group> localGroupsById) throws Exception{
        List<GroupUser> list=new ArrayList<>();
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                GroupUser object=new GroupUser();
                
                // Memberships whose group id is not in localGroupsById are skipped. Placeholder
                // parent groups are in that map too, so a membership in a group that appears only
                // as a parent is kept.
                Group group=localGroupsById.get(rs.getInt("group_id"));
                if (group==null){
                    continue;
                }
                object.setGroup(group);
                object.setUserId(rs.getInt("user_id"));
                list.add(object);
            }
        } finally {
            Database.closeObject(rs);
        }
        
        return list;
    }
    
    public List<GroupUser> getGroupUsers() throws Exception{
        update();
        return groupUsers;
    }
    
    /**
     * Returns a new list on each call, empty when the user has no memberships, so callers can
     * change it without touching the loaded index.
     */
    public List<Integer> getGroupsByUserId(int userId) throws Exception{
        update();
        List<Integer> result=new ArrayList<>();
        List<Integer> groups=groupsByUserId.get(userId);
        if (groups!=null){
            result.addAll(groups);
        }
        return result;
    }
    
    /**
     * Build ip objects from the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @return
     * @throws Exception 
     */
    private List<Ip> buildIps(Statement stmt,String sql) throws Exception{
        // Reuses the Ip instance of the previous load for a known id and overwrites its name,
        // description and grant type; the grant type is what checkIp uses at the global level.
        List<Ip> list=new ArrayList<>();
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int id=rs.getInt("ip_id");
                Ip object=null;
                if (ipsById!=null){
                    object=ipsById.get(id);
                }
                if (object==null){
                    object=new Ip();
                    object.setId(id);
                }

                object.setName(rs.getString("name"));
                object.setDescription(rs.getString("description"));
                object.setGrantType(rs.getInt("grant_type"));
                list.add(object);
            }
        } finally {
            Database.closeObject(rs);
        }
        
        return list;
    }
    
    public List<Ip> getIps() throws Exception{
        update();
        return ips;
    }
    
    public Ip getIp(int id) throws Exception{
        update();
        return ipsById.get(id);
    }
    
    /**
     * 
     * @param stmt
     * @param sql
     * @param localIpsById
     * @throws Exception 
     */
    private void buildIpDetails(Statement stmt,String sql,Map<Integer,Ip> localIpsById) throws Exception{
        // Ip objects are reused across reloads, so their patterns are compiled aside and replace
        // the old ones only once all of them compiled.
        Map<Ip,List<Pattern>> details=new HashMap<>();
        // Every loaded IP gets an empty list first, so an IP with no detail rows ends with no
        // patterns and never matches in checkIp.
        for (Ip ip:localIpsById.values()){
            details.put(ip, new ArrayList<>());
        }
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                Ip ip=localIpsById.get(rs.getInt("ip_id"));
                String pattern=rs.getString("ip_address");
                // A lone * stands for any address; any other value is compiled as a regular
                // expression exactly as stored, and checkIp requires it to match the whole
                // address.
                if (pattern.equals("*")){
                    pattern=".*";
                }
                details.get(ip).add(Pattern.compile(pattern));
            }
        } finally {
            Database.closeObject(rs);
        }
        for (Map.Entry<Ip,List<Pattern>> entry:details.entrySet()){
            entry.getKey().getDetails().clear();
            entry.getKey().getDetails().addAll(entry.getValue());
        }
    }
    
    /**
     * Build group - ip mapping stored in the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localIpsById
     * @return
     * @throws Exception 
     */
    private Map<Integer,Map<Ip,Integer>> buildIpGroupMap(Statement stmt,String sql,Map<Integer,Ip> localIpsById) throws Exception{
        Map<Integer,Map<Ip,Integer>> map=new HashMap<>();
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int groupId=rs.getInt("group_id");
                Map<Ip,Integer> ipMap=map.get(groupId);
                if (ipMap==null){
                    ipMap=new LinkedHashMap<>(); // to preserve ip order
                    map.put(groupId,ipMap);
                }
                ipMap.put(localIpsById.get(rs.getInt("ip_id")),rs.getInt("grant_type"));
            }
        } finally {
            Database.closeObject(rs);
        }
        
        return map;
    }
    
    public Map<Integer,Map<Ip,Integer>> getIpGroupMap() throws Exception{
        update();
        return ipGroupMap;
    }
    
    /**
     * Build user - ip mapping stored in the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localIpsById
     * @return
     * @throws Exception 
     */
    private Map<Integer,Map<Ip,Integer>> buildIpUserMap(Statement stmt,String sql,Map<Integer,Ip> localIpsById) throws Exception{
        Map<Integer,Map<Ip,Integer>> map=new HashMap<>();
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int userId=rs.getInt("user_id");
                Map<Ip,Integer> ipMap=map.get(userId);
                if (ipMap==null){
                    ipMap=new LinkedHashMap<>(); // to preserve ip order
                    map.put(userId,ipMap);
                }
                ipMap.put(localIpsById.get(rs.getInt("ip_id")),rs.getInt("grant_type"));
            }
        } finally {
            Database.closeObject(rs);
        }
        
        return map;
    }    
    
    public Map<Integer,Map<Ip,Integer>> getIpUserMap() throws Exception{
        update();
        return ipUserMap;
    }
    
    /**
     * Build module objects from the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @param localModulesById
     * @return
     * @throws Exception 
     */
    private List<Module> buildModules(Statement stmt,String sql,Map<Integer,Module> localModulesById) throws Exception{
        List<Module> list=new ArrayList<>();
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                // Same lookup order as buildGroups: previous load, then this load's placeholders,
                // then a new object, keeping one instance per id.
                Integer id=rs.getInt("module_id");
                Module object=null;
                if (modulesById!=null){
                    object=modulesById.get(id);
                }
                if (object==null){
                    object=localModulesById.get(id);
                }
                if (object==null){
                    object=new Module();
                    object.setId(id);
                }
                localModulesById.put(id,object);
                
                // parent_id is read with getInt, so a NULL parent becomes id 0; every module gets
                // a parent object, possibly a placeholder holding only its id.
                Integer parentId=rs.getInt("parent_id");
                Module parent=null;
                if (modulesById!=null){
                    parent=modulesById.get(parentId);
                }
                if (parent==null){
                    parent=localModulesById.get(parentId);
                }
                if (parent==null){
                    parent=new Module();
                    parent.setId(parentId);
                }
                localModulesById.put(parentId,parent);

                object.setModuleType(rs.getString("module_type"));
                object.setModuleName(rs.getString("module_name"));
                object.setDescription(rs.getString("description"));
                object.setIncludeMenu(rs.getInt("include_menu"));
                object.setParent(parent);
                list.add(object);
            }
        } finally {
            Database.closeObject(rs);
        }
        
        // Module objects survive reloads, so the child lists (placeholders' too) are emptied
        // before being rebuilt.
        for (Module module:localModulesById.values()){
            module.getChildren().clear();
        }
        // Only rows of this load are attached, so a placeholder parent lists its real children but
        // is never itself a child.
        for (Module module:list){
            if (module.getParent()!=null){
                module.getParent().getChildren().add(module);
            }
        }
        
        return list;
    }
    
    public List<Module> getModules() throws Exception{
        update();
        return modules;
    }
    
    public Module getModule(int id) throws Exception{
        update();
        return modulesById.get(id);
    }
    
    public Module getModuleByName(String name) throws Exception{
        update();
        return modulesByName.get(name);
    }
    
    /**
     * 
     * @param stmt
     * @param sql
     * @param localModulesById
     * @throws Exception 
     */
    private void buildModuleRights(Statement stmt,String sql,Map<Integer,Module> localModulesById) throws Exception{
        // Module defaults, used last by hasModuleRight and getModulePermission; maps of reused
        // modules are emptied first and the last row wins for a repeated right code.
        for (Module module:localModulesById.values()){
            module.getRightMap().clear();
        }
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                Module module=localModulesById.get(rs.getInt("module_id"));
                module.getRightMap().put(rs.getString("right_code"),rs.getInt("access_type"));
            }
        } finally {
            Database.closeObject(rs);
        }
    }
    
    /**
     * Build schedule objects from the given ResultSet object
     * 
     * @param stmt
     * @param sql
     * @return
     * @throws Exception 
     */
    private List<Schedule> buildSchedules(Statement stmt,String sql) throws Exception{
        // Reuses the Schedule instance of the previous load for a known id and overwrites only its
        // name; the details are refilled by buildScheduleDetails.
        List<Schedule> list=new ArrayList<>();
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                int id=rs.getInt("schedule_id");
                Schedule object=null;
                if (schedulesById!=null){
                    object=schedulesById.get(id);
                }
                if (object==null){
                    object=new Schedule();
                    object.setId(id);
                }

                object.setScheduleName(rs.getString("schedule_name"));
                list.add(object);
            }
        } finally {
            Database.closeObject(rs);
        }
        
        return list;
    }
    
    public List<Schedule> getSchedules() throws Exception{
        update();
        return schedules;
    }
    
    public Schedule getSchedule(int id) throws Exception{
        update();
        return schedulesById.get(id);
    }
    
    /**
     * 
     * @param stmt
     * @param sql
     * @param localSchedulesById
     * @throws Exception 
     */
    private void buildScheduleDetails(Statement stmt,String sql,Map<Integer,Schedule> localSchedulesById) throws Exception{
        // Details of reused schedules are cleared before rows are appended; each row becomes a new
        // ScheduleDetail on its schedule, with start and end kept as the stored strings.
        for (Schedule schedule:localSchedulesById.values()){
            schedule.getDetails().clear();
        }
        
        ResultSet rs=null;
        try {
            rs=stmt.executeQuery(sql);
            while (rs.next()){
                ScheduleDetail object=new ScheduleDetail();
                object.setDayId(rs.getInt("day_id"));
                object.setStartTime(rs.getString("start_time"));
                object.setEndTime(rs.getString("end_time"));
               
                Schedule schedule=localSchedulesById.get(rs.getInt("schedule_id"));
                schedule.getDetails().add(object);
            }
        } finally {
            Database.closeObject(rs);
        }
    }
    
    public Map<Integer,Map<DataType,DataPermission>> getDataPermissionsByUser() throws Exception{
        update();
        return dataPermissionsByUser;
    }
    
    /**
     * Null for users without UserDataClass rows; getDataPermissionResult then relies on the groups
     * and the data type defaults.
     */
    public Map<DataType,DataPermission> getDataPermissionByUser(int userId) throws Exception{
        update();
        return dataPermissionsByUser.get(userId);
    }
    
    /**
     * Combined verdict for one user, data type and right code: the flags come from wildcard
     * classes or the type default, the sets from named classes. Insertion-ordered sets keep the
     * generated SQL lists in the order values were added, without duplicates.
     */
    private static class DataPermissionResult{
        public boolean hasDenyAccessType=false;
        public boolean hasAllowAccessType=false;
        public Set<String> allowValues=new LinkedHashSet<>();
        public Set<String> denyValues=new LinkedHashSet<>();
    }
    
    /**
     * Resolves the type by id and fails with a plain Exception naming the id when it is unknown;
     * the name overload below does the same by exact name.
     */
    private DataPermissionResult getDataPermissionResult(int userId, List<Integer> associatedGroups, int dataTypeId, String rightCode) throws Exception{
        DataType dataType=getDataType(dataTypeId);
        if (dataType==null){
            throw new Exception("Data type with id "+dataTypeId+" not found in database");
        }
        
        return getDataPermissionResult(userId,associatedGroups,dataType,rightCode);
    }
    
    private DataPermissionResult getDataPermissionResult(int userId, List<Integer> associatedGroups, String dataTypeName, String rightCode) throws Exception{
        DataType dataType=getDataType(dataTypeName);
        if (dataType==null){
            throw new Exception("Data type with name "+dataTypeName+" not found in database");
        }
        
        return getDataPermissionResult(userId,associatedGroups,dataType,rightCode);
    }
    
    /**
     * Combines the user's derived permission with that of each listed group. Unlike the module and
     * IP checks, parent groups are not walked here; only the listed ids count. Values from all
     * sources are unioned, and a source sets the deny flag only when it has no allow flag.
     */
    private DataPermissionResult getDataPermissionResult(int userId, List<Integer> associatedGroups, DataType dataType, String rightCode) throws Exception{
        DataPermissionResult result=new DataPermissionResult();
        
        Map<DataType,DataPermission> userDataPermissionMap=getDataPermissionByUser(userId);
        if (userDataPermissionMap!=null){
            DataPermission dataPermission=userDataPermissionMap.get(dataType);
            if (dataPermission!=null){
                DataPermissionDetail dataPermissionDetail=dataPermission.getPermissionDetails().get(rightCode);
                if (dataPermissionDetail!=null){
                    result.allowValues.addAll(dataPermissionDetail.getAllowValues());
                    result.denyValues.addAll(dataPermissionDetail.getDenyValues());
                    
                    if (dataPermissionDetail.isHasAllowAccessType()){
                        result.hasAllowAccessType=true;
                    }
                    else if (dataPermissionDetail.isHasDenyAccessType()){
                        result.hasDenyAccessType=true;
                    }
                }
            }
        }
        
        if (associatedGroups!=null){
            for (int groupId:associatedGroups){
                Group group=getGroup(groupId);
                DataPermission dataPermission=group.getDataPermissionMap().get(dataType);
                if (dataPermission!=null){
                    DataPermissionDetail dataPermissionDetail=dataPermission.getPermissionDetails().get(rightCode);
                    if (dataPermissionDetail!=null){
                        result.allowValues.addAll(dataPermissionDetail.getAllowValues());
                        result.denyValues.addAll(dataPermissionDetail.getDenyValues());

                        if (dataPermissionDetail.isHasAllowAccessType()){
                            result.hasAllowAccessType=true;
                        }
                        else if (dataPermissionDetail.isHasDenyAccessType()){
                            result.hasDenyAccessType=true;
                        }
                    }
                }
            }
        }
        
        // When no source set a flag, the data type's own right map decides: allowed sets the allow
        // flag, anything else, including a missing code, sets the deny flag. Sources that only
        // contributed values get this default too. Example: the user allows class A on R and the
        // type default for R is denied, so the result is deny with allowValues {A}.
        if (!result.hasAllowAccessType && !result.hasDenyAccessType){
            Integer accessType=dataType.getRightMap().get(rightCode);
            if (accessType!=null && accessType==ACCESS_TYPE_ALLOWED){
                result.hasAllowAccessType=true;
            }
            else{
                result.hasDenyAccessType=true;
            }            
        }
        
        return result;
    }
    
    public String getDataPermissionSql(int userId, List<Integer> associatedGroups, int dataTypeId, String rightCode) throws Exception{
        DataPermissionResult result=getDataPermissionResult(userId,associatedGroups,dataTypeId,rightCode);
        return getDataPermissionSql(result);        
    }
    
    public String getDataPermissionSql(int userId, List<Integer> associatedGroups, String dataTypeName, String rightCode) throws Exception{
        DataPermissionResult result=getDataPermissionResult(userId,associatedGroups,dataTypeName,rightCode);
        return getDataPermissionSql(result);        
    }
    
    /**
     * The condition keeps the literal $ColumnName$ token, which this class does not replace. Only
     * the allow flag is read: with it, all but the denied values pass; without it, only allowed
     * values pass. Example: allow flag with denyValues {N1, N2} gives $ColumnName$ NOT IN
     * ('N1','N2'); no allow flag and no allowValues gives 0=1.
     */
    private String getDataPermissionSql(DataPermissionResult result){
        if (result.hasAllowAccessType){
            if (result.denyValues.isEmpty()){
                return "1=1";
            }
            else{
                // Each value goes through StringEscapeUtil.escapeSql before the values are joined
                // with ',' between the outer quotes.
                return "$ColumnName$ NOT IN ('"+StringUtil.join(result.denyValues.stream().map(StringEscapeUtil::escapeSql).toArray(),"','")+"')";
            }
        }
        
        if (result.allowValues.isEmpty()){
            return "0=1";
        }
        else{
            return "$ColumnName$ IN ('"+StringUtil.join(result.allowValues.stream().map(StringEscapeUtil::escapeSql).toArray(),"','")+"')";
        }
    }
    
    public boolean hasRightOnDataValue(int userId, List<Integer> associatedGroups, int dataTypeId, String dataValue, String rightCode) throws Exception{
        DataPermissionResult result=getDataPermissionResult(userId,associatedGroups,dataTypeId,rightCode);
        return isAllowed(result, dataValue);        
    }
    
    public boolean hasRightOnDataValue(int userId, List<Integer> associatedGroups, String dataTypeName, String dataValue, String rightCode) throws Exception{
        DataPermissionResult result=getDataPermissionResult(userId,associatedGroups,dataTypeName,rightCode);
        return isAllowed(result, dataValue);        
    }
    
    /**
     * Same decision as getDataPermissionSql applied to one value with exact string comparison:
     * with the allow flag a value passes unless denied, otherwise it passes only if explicitly
     * allowed. Example: allow flag with denyValues {X} accepts Y and rejects X.
     */
    private boolean isAllowed(DataPermissionResult result,String dataValue){
        if (result.hasAllowAccessType){
            if (result.denyValues.isEmpty()){
                return true;
            }
            else{
                return !result.denyValues.contains(dataValue);
            }
        }
        
        if (result.allowValues.isEmpty()){
            return false;
        }
        else{
            return result.allowValues.contains(dataValue);
        }
    }
    
    /**
     * Builds the shared instance on the first call; synchronized so concurrent first calls through
     * this method create it once.
     */
    public static synchronized AdmHelper getInstance() throws Exception{
        if (instance==null){
            instance=createDefaultInstance();
        }
        return instance;
    }
    
    /**
     * Replaces the shared instance; passing null makes the next getInstance build a default one
     * again.
     */
    public static void setInstance(AdmHelper instance){
        AdmHelper.instance=instance;
    }
    
    /**
     * Resolves the application before constructing. A configured Application.Code wins, and its
     * app_id is read from adm_app by case-insensitive name; otherwise the name for Application.Id
     * is read; with neither, creation fails. The connection opened here is closed in the finally
     * block before the helper is built.
     */
    private static AdmHelper createDefaultInstance() throws Exception{
        DataSource ds=DataSourceManager.getInstance().getDataSource();
        
        DictionaryNode config=WakConfig.getInstance().getConfig();
        String applicationId=config.getStringIgnoreCase("Application.Id");
        String applicationCode=config.getStringIgnoreCase("Application.Code");

        Connection cn=null;
        try {
            try {
                cn=ds.getConnection();                
            } catch (SQLException ex) {
                throw new Exception("Creating connection to database failed: "+ex.getMessage(),ex);
            }
            
            // mark sessions created within the last week and still not destroyed as destroyed
            PreparedStatement stmt=null;
            try {
                // Runs on each default instance creation, before the application is resolved; a
                // failure here aborts creation.
                String sql="UPDATE ADM_SESSION SET DESTROYED=current_timestamp WHERE DESTROYED IS NULL AND CREATED>=current_timestamp-7";
                stmt=cn.prepareStatement(sql);
                stmt.executeUpdate();
            } catch (SQLException ex) {
                throw new Exception("Cleaning zombie session failed: "+ex.getMessage(),ex);
            } finally {
                Database.closeObject(stmt);
            }
            
            if (applicationCode!=null && !applicationCode.isEmpty()){
                // Single quotes in the code are doubled before it is embedded in the SQL literal.
                String sql="select app_id from adm_app where upper(name)=upper('"+applicationCode.replace("'","''")+"')";
                try {
                    applicationId=Database.getValue(cn,sql);
                } catch (Exception ex) {
                    logger.log(Level.WARNING,"SQL Statement: {0}",sql);
                    throw new Exception("Determine application id from code failed (no application with code="+applicationCode+"?): "+ex.getMessage(),ex);
                }
            }
            else if (applicationId!=null && !applicationId.isEmpty()){
                String sql="select name from adm_app where app_id="+applicationId;
                try {
                    applicationCode=Database.getValue(cn,sql);
                } catch (Exception ex) {
                    logger.log(Level.WARNING,"SQL Statement: {0}",sql);
                    throw new Exception("Determine application id from code failed (no application with id="+applicationId+"?): "+ex.getMessage(),ex);
                }
            }
            else{
                throw new Exception("Application code is not declared in configuration file (no value for Application.Code in wak.dic)");
            }
        } finally {
            Database.closeObject(cn);
        }
        
        // set application name
        String applicationName=config.getString("Application.Name");
        // The configured name and version overwrite the global values only when non-empty;
        // otherwise the globals keep what they already hold.
        if (applicationName!=null && !applicationName.isEmpty()){
            Global.APP_NAME=applicationName;
        }
        
        // set application version
        String applicationVersion=config.getString("Application.Version");
        if (applicationVersion!=null && !applicationVersion.isEmpty()){
            Global.APP_VERSION=applicationVersion;
        }
        
        logger.log(Level.INFO,"ApplicationId: {0}",applicationId);
        logger.log(Level.INFO,"ApplicationCode: {0}",applicationCode);
        logger.log(Level.INFO,"ApplicationName: {0}",Global.APP_NAME);
        logger.log(Level.INFO,"ApplicationVersion: {0}",Global.APP_VERSION);
        
        // The resolved id is passed on, not the configured one, so $applicationId$ in the Data
        // statements is replaced with the id read from adm_app whenever a code was configured.
        return new AdmHelper(ds, applicationId);
    }
}
