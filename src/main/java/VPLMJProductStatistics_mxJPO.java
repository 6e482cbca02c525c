import com.dassault_systemes.vplmsecurity.PLMSecurityManager;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.posmodel.TclParser;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringItr;
import matrix.util.StringList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gathers per-tenant object counts and writes them as one XML file. Each count is kept as the raw
 * string returned by MQL, never parsed to a number, so it is written to the XML exactly as the
 * query printed it.
 */
public class VPLMJProductStatistics_mxJPO {
    private static final String     XML_FILE_NAME                     = "/tmp/VPMProductStatistics.xml";
    
    private static final String     XML_ELT_TENANT                    = "tenant";
    private static final String     XML_ELT_VPMREFERENCE_ROOTS        = "VPMReferencesRoots";
    private static final String     XML_ELT_VPMREFERENCE_LEAVES       = "VPMReferencesLeaves";
    private static final String     XML_ELT_VPMREFERENCE_INTERMEDIATES = "VPMReferencesIntermediates";
    private static final String     XML_ELT_VPMINSTANCE               = "VPMInstances";
    private static final String     XML_ELT_VPMREPREFERENCE_3DSHAPE   = "VPMRepReferences3DShapes";
    
    private static final String     XML_ATT_TENANT_NAME               = "name";
    private static final String     XML_ATT_TOTAL_ROOTS               = "numberofroots";
    private static final String     XML_ATT_TOTAL_LEAVES              = "numberofleaves";
    private static final String     XML_ATT_TOTAL_INTERMEDIATES       = "numberofintermediates";
    private static final String     XML_ATT_TOTAL_INSTANCES           = "numberofinstances";
    private static final String     XML_ATT_TOTAL_3DSHAPES            = "numberof3DShapes";
    
    
    private boolean                 trace                             = false;
    
    /**
     * These five maps share one key set, the tenant name. A tenant whose queries fail part way
     * through is present only in the maps filled before the failure, and then not in the roots map.
     */
    private Map                     tenant_nbroots                    = new HashMap();
    private Map                     tenant_nbleaves                   = new HashMap();
    private Map                     tenant_nbintermediates            = new HashMap();
    private Map                     tenant_nbinstances                = new HashMap();
    private Map                     tenant_nb3DShapes                 = new HashMap();
    
    public VPLMJProductStatistics_mxJPO() {}
    
    public VPLMJProductStatistics_mxJPO(Context context, String[] args) throws Exception {}
    
    /**
     * mxMain
     * @param Context     context.
     * @param String[]    args.
     * @return int        returns 0 always.
     * @throws Exception  when any exception occurs.
     */
    public int mxMain(Context context, String[] args) throws Exception {
        // Only the first argument is read, and only an exact "-v" turns tracing on. Any other
        // value leaves tracing off.
        if(args.length > 0 ) {
            trace = args[0].equals("-v");
        }
        
        Context tenantContext = null;
        PLMSecurityManager secuManager = null;
        
        //Get the list of active tenant
        StringList listOfActiveTenants = getListOfActiveTenants(context);
        
        StringItr itr = new StringItr(listOfActiveTenants);
        
        //For each tenant, compute the statistic
        while(itr.next()) {
            //Get the tenant name
            String tenantName = itr.obj();
            //Forget the previous tenant's resources, they were released already
            tenantContext = null;
            // Both are cleared at the start of each pass. Without this, a failure in the next
            // tenant's Context constructor would make the finally block pop and shut down the
            // previous tenant's objects a second time.
            secuManager = null;
            // Each tenant is isolated: any Throwable is printed and the loop moves on to the next
            // tenant, so one failing tenant never stops the others or the XML output.
            try {
                //Create a context on this tenant
                tenantContext = new Context("");
                // The connection uses the user "guest" with the tenant name after "@@", so every
                // tenant is reached through the same user prefix.
                tenantContext.setUser("guest" + "@@" + tenantName);
                //Temporary connection to compute stats
                tenantContext.connect();
                // The security manager is created only after connect succeeds. If connect throws,
                // it stays null and no pop is attempted in the finally block.
                secuManager = new PLMSecurityManager(tenantContext);
                // push user agent credentials
                secuManager.pushUserAgentContext();
                
                //Get the number of references (roots)
                String nbReferenceRootsOnThisTenant = getNbReferenceRootsOnThisTenant(tenantContext);
                if(trace) {
                    System.out.println("tenant:" + tenantName + " has: " + nbReferenceRootsOnThisTenant + " number of reference roots");
                }
                // Roots are stored first on purpose. generateXML iterates over this map's keys, so
                // a tenant that fails before this put does not appear in the output at all.
                tenant_nbroots.put(tenantName, nbReferenceRootsOnThisTenant);
                
                //Get the number of references (leaves)
                String nbReferenceLeavesOnThisTenant = getNbReferenceLeavesOnThisTenant(tenantContext);
                if(trace) {
                    System.out.println("tenant:" + tenantName + " has: " + nbReferenceLeavesOnThisTenant + " number of reference leaves");
                }
                tenant_nbleaves.put(tenantName, nbReferenceLeavesOnThisTenant);
                
                //Get the number of references (intermediates)
                String nbReferenceIntermediatesOnThisTenant = getNbReferenceIntermediatesOnThisTenant(tenantContext);
                if(trace) {
                    System.out.println("tenant:" + tenantName + " has: " + nbReferenceIntermediatesOnThisTenant + " number of intermediates reference ");
                }
                tenant_nbintermediates.put(tenantName, nbReferenceIntermediatesOnThisTenant);
                
                //Get the number of instances
                String nbInstancesOnThisTenant = getNbInstancesOnThisTenant(tenantContext);
                if(trace) {
                    System.out.println("tenant:" + tenantName + " has: " + nbInstancesOnThisTenant + " number of instances");
                }
                tenant_nbinstances.put(tenantName, nbInstancesOnThisTenant);
                
                //Get the number of 3DShapes
                String nb3DShapesOnThisTenant = getNb3DShapesOnThisTenant(tenantContext);
                if(trace) {
                    System.out.println("tenant:" + tenantName + " has: " + nb3DShapesOnThisTenant + " number of 3DShapes");
                }
                tenant_nb3DShapes.put(tenantName, nb3DShapesOnThisTenant);
            } catch(Throwable e) {
                e.printStackTrace();
                // A tenant whose counts are not all known is left out of the output
                tenant_nbroots.remove(tenantName);
            } finally {
                // The pop runs before the shutdown because it uses the tenant context, which must
                // still be open. A failing pop is printed and the context is still shut down.
                if (secuManager !=null){
                    try {
                        secuManager.popUserAgentContext();
                    } catch(Throwable e) {
                        e.printStackTrace();
                    }
                }
                if(tenantContext != null) {
                    //Shutdown the context
                    tenantContext.shutdown();
                }
            }
        }
        
        // This runs once after all tenants are processed. With no active tenants, the file holds
        // only an empty "metrics" element.
        generateXML(tenant_nbroots, tenant_nbleaves, tenant_nbintermediates, tenant_nbinstances, tenant_nb3DShapes);
        
        return 0;
    }
    
    /**
     * getNbReferenceRootsOnThisTenant
     * @param Context     context.
     * @return String     the number of reference objets with no parent on the current tenant
     * @throws MatrixException  when any exception occurs.
     */
    private String getNbReferenceRootsOnThisTenant(Context tenantContext) throws MatrixException{
        // Counts VPMReference objects with no incoming VPMInstance connection, which means nothing
        // instantiates them.
        return MqlUtil.mqlCommand(tenantContext, 
                                      "evaluate expression $1 on temp query bus $2 $3 $4 where $5 ", 
                                      new String[] { "count true", "VPMReference", "*", "*", "NOT(to[VPMInstance])"});
    }
    
    /**
     * getNbReferenceLeavesOnThisTenant
     * @param Context     context.
     * @return String     the number of reference objects with no child on the current tenant
     * @throws MatrixException  when any exception occurs.
     */
    private String getNbReferenceLeavesOnThisTenant(Context tenantContext) throws MatrixException{
                 // Counts VPMReference objects with no outgoing VPMInstance connection. A
                 // reference that is not connected at all is counted both here and as a root.
                 return MqlUtil.mqlCommand(tenantContext, 
                                      "evaluate expression $1 on temp query bus $2 $3 $4 where $5 ", 
                                      new String[] { "count true", "VPMReference", "*", "*", "NOT(from[VPMInstance])"});
    }
    
    /**
     * getNbReferenceIntermediatesOnThisTenant
     * @param Context     context.
     * @return String     the number of reference objects with both a child and a parent on the current tenant.
     * @throws MatrixException  when any exception occurs.
     */
    private String getNbReferenceIntermediatesOnThisTenant(Context tenantContext) throws MatrixException{
                 // Counts references that have both an outgoing and an incoming VPMInstance.
                 // Together with roots and leaves, these cover every reference, but the three
                 // counts can overlap.
                 return MqlUtil.mqlCommand(tenantContext, 
                                      "evaluate expression $1 on temp query bus $2 $3 $4 where $5 ", 
                                      new String[] { "count true", "VPMReference", "*", "*", 
                                      "(from[VPMInstance]) &&  ((to[VPMInstance]))"});
    }
    
    /**
     * getNbInstancesOnThisTenant
     * @param Context     context.
     * @return String     the number of VPMInstances.
     * @throws MatrixException  when any exception occurs.
     */
    private String getNbInstancesOnThisTenant(Context tenantContext) throws MatrixException{
                // Counts only VPMInstance connections whose from side is a VPMReference.
                // Connections of this type coming from any other type are left out.
                return MqlUtil.mqlCommand(tenantContext, 
                                      "evaluate expression $1 on query connection type $2 where $3 ", 
                                      new String[] { "count true", "VPMInstance", "from.type==VPMReference"});
    }
    
/**
 * getNb3DShapesOnThisTenant
 * @param Context     context.
 * @return String     the number of 3DShape.
 * @throws MatrixException  when any exception occurs.
 */    
    private String getNb3DShapesOnThisTenant(Context tenantContext) throws MatrixException{
                // This query has no where clause, so every 3DShape object in the tenant is
                // counted, whether or not it is attached to anything.
                return MqlUtil.mqlCommand(tenantContext, 
                                      "evaluate expression $1 on temp query bus $2 $3 $4 ", 
                                      new String[] { "count true", "3DShape", "*", "*"});
    }
    
    
/**
 * generateXML
 * 
 * @param Map     Table between tenant name and number of roots.
 * @param Map     Table between tenant name and number of leaves.
 * @param Map     Table between tenant name and number of "intermediates".
 * @param Map     Table between tenant name and number of Instances.
 * @param Map     Table between tenant name and number of 3DShapes.
 */    
    private void generateXML(Map tenant_nbroots, Map tenant_nbleaves, Map tenant_nbinterm, Map tenant_nbinst, Map tenant_nb3DShape) {       
        try {
            DocumentBuilderFactory  docFactory     = DocumentBuilderFactory.newInstance();
            DocumentBuilder         docBuilder     = docFactory.newDocumentBuilder();
        
            // root elements
            Document    doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("metrics");
            rootElement.setAttribute("pod", "VPM");            
            doc.appendChild(rootElement);
            
            // tenant elements
            String tenantName;
            Element tenantElement;
            Element tenantRootElement;
            Element tenantLeafElement;
            Element tenantIntermElement;
            Element tenantInstElement;
            Element tenant3DShapeElement;
            Attr    attr;
            
            // Tenants are taken from the roots map only, and the order of iteration of a HashMap
            // is not fixed. A tenant is in the roots map only when all five of its counts are known.
            Set rootKeys = tenant_nbroots.keySet();
            for (Iterator i = rootKeys.iterator(); i.hasNext();){
                tenantName = (String)i.next();
                
                //Create the XML node for the tenant
                tenantElement = doc.createElement(XML_ELT_TENANT);
                attr = doc.createAttribute(XML_ATT_TENANT_NAME);
                attr.setValue(tenantName);
                tenantElement.setAttributeNode(attr);
                rootElement.appendChild(tenantElement);
                
                //Create the XML node for the Number of VPMReference Roots 
                //for the tenant above
                tenantRootElement = doc.createElement(XML_ELT_VPMREFERENCE_ROOTS);

                attr = doc.createAttribute(XML_ATT_TOTAL_ROOTS);
                attr.setValue((String)tenant_nbroots.get(tenantName));
                tenantRootElement.setAttributeNode(attr);
                tenantElement.appendChild(tenantRootElement);
                
                //Create the XML node for the Number of VPMReference with no child for the tenant above
                tenantLeafElement = doc.createElement(XML_ELT_VPMREFERENCE_LEAVES);
                attr = doc.createAttribute(XML_ATT_TOTAL_LEAVES);
                attr.setValue((String)tenant_nbleaves.get(tenantName));
                tenantLeafElement.setAttributeNode(attr);
                tenantElement.appendChild(tenantLeafElement);
                
                //Create the XML node for the Number of intermediates for the tenant above
                tenantIntermElement = doc.createElement(XML_ELT_VPMREFERENCE_INTERMEDIATES);
                attr = doc.createAttribute(XML_ATT_TOTAL_INTERMEDIATES);
                attr.setValue((String)tenant_nbinterm.get(tenantName));
                tenantIntermElement.setAttributeNode(attr);
                tenantElement.appendChild(tenantIntermElement);
                
                //Create the XML node for the Number of Instance for the tenant above
                tenantInstElement = doc.createElement(XML_ELT_VPMINSTANCE);
                attr = doc.createAttribute(XML_ATT_TOTAL_INSTANCES);
                attr.setValue((String)tenant_nbinst.get(tenantName));
                tenantInstElement.setAttributeNode(attr);
                tenantElement.appendChild(tenantInstElement);
                
                //Create the XML node for the Number of 3DShape on the tenant above
                tenant3DShapeElement = doc.createElement(XML_ELT_VPMREPREFERENCE_3DSHAPE);
                attr = doc.createAttribute(XML_ATT_TOTAL_3DSHAPES);
                attr.setValue((String)tenant_nb3DShape.get(tenantName));
                tenant3DShapeElement.setAttributeNode(attr);
                tenantElement.appendChild(tenant3DShapeElement);
                }
        
            DOMSource source = new DOMSource(doc);
            // Each run writes to this fixed path and replaces the previous file. The file is
            // written only when the whole document was built without a parser or transformer
            // error.
            StreamResult result = new StreamResult(new File(XML_FILE_NAME));

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // Indentation makes the output easier to read. It does not change the structure or the
            // values.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
           
            System.out.println("Results have been saved in " + XML_FILE_NAME);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
    }
    /**
     * 
     * @param Context     context.
     * @return StringList the list of active tenant.
     * @throws Exception  when any exception occurs.
     */
    private StringList getListOfActiveTenants(Context context) throws Exception {
        StringList activeTenants = new StringList();
        MapList tenants = null;
        Map tenant;
        
        //Get the list of all tenants
        String MqlOutput = MqlUtil.mqlCommand(context, "list tenant $1 select $2 $3 tcl", new String[] { "*","name","active" });
        //parse the output
        try { tenants = TclParser.parse(MqlOutput);
        } catch (Throwable t) {
        }
        
        // A parse failure is swallowed above and leaves tenants null. In that case this check
        // yields an empty list and no tenant is processed.
        if(tenants != null && !tenants.isEmpty()) {
            Iterator it = tenants.iterator();
            //For each tenant in this list
            while(it.hasNext()) {
                tenant = (Map)it.next();
                //If the tenant is active
                if(tenant != null && ((String)tenant.get("active")).equals("TRUE")) {
                    //We add it in the list of active tenants
                    activeTenants.add((String)tenant.get("name"));
                }
            }
        }
        return activeTenants;
    }
}
