/*
 * Reads curve definitions from an XML file into Curve objects. parse opens the file at the
 * inherited filePath and returns an empty list when the file does not exist. Otherwise it collects
 * every curve element under the root, with its unit, desc and point data. Any parse or
 * number-format failure is rethrown wrapped in a RuntimeException, so callers get either the whole
 * list or an exception.
 */
package solralio.toyobd1;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DomCurveParser extends BaseCurveParser {

	/**
	 * The argument is passed to the base class, and parse reads the path from filePath.
	 */
	protected DomCurveParser(String feedUrl) {
		super(feedUrl);
	}
	@Override
	public List<Curve> parse() 
	{
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        List<Curve> curveList = new ArrayList<Curve>();
        
        try 
        {
        	File f = new File(filePath);
            if (f.exists())
            {
	        	
        		
	        	DocumentBuilder builder = factory.newDocumentBuilder();
	        	// never resolve external entities
	        	builder.setEntityResolver(new EntityResolver() {
	        		// Every external entity resolves to empty input, so a DOCTYPE that points at
	        		// another file or URL adds no content.
	        		public InputSource resolveEntity(String publicId, String systemId) {
	        			return new InputSource(new StringReader(""));
	        		}
	        	});
	            Document dom = builder.parse(new InputSource(new FileReader(filePath))); 
	
			       Element root = dom.getDocumentElement(); 
			       // getElementsByTagName searches all descendants, so curve elements nested at
			       // any depth are returned in document order.
			       NodeList items = root.getElementsByTagName("curve");
		        for ( int i = 0; i < items.getLength(); i++ )
		        {
			       	            Curve curve = new Curve();
			       	            curve.points = new ArrayList<CurvePoint>();
			       	            Node item = items.item(i);
			       	            // Only direct children are read for unit and desc. A child with no
			       	            // first child, such as an empty element, is skipped, and names
			       	            // match ignoring case.
			       	            NodeList properties = item.getChildNodes();
			       	            for ( int j = 0; j < properties.getLength(); j++ )
			       	            {
			       	            	Node property = properties.item( j );
			       	            	if(property!=null&&property.getFirstChild()!=null)
			       	            	{
			       		                String name = property.getNodeName();
			       		                	if ( name.equalsIgnoreCase( "unit" ) )
			       		                {
			       		                	curve.setunit(property.getFirstChild().getNodeValue());
			       		                } 
			       		                else if ( name.equalsIgnoreCase( "desc" ) )
			       		                {
			       		                	curve.setdesc(property.getFirstChild().getNodeValue());
			       		                }
			       	            	}
			       	            }
			       	            List<CurvePoint> points = new ArrayList<CurvePoint>();
			       	           // Unlike unit and desc, points are found at any depth inside the
			       	           // curve.
			       	           NodeList pointNodes = ((Element) item).getElementsByTagName("point");
					            for ( int k = 0; k < pointNodes.getLength(); k++ )
					            {
					            	
					            	CurvePoint cp = new CurvePoint();
					            	Node pointNode = pointNodes.item(k);
					            	NodeList Pointproperties = pointNode.getChildNodes();
					            	
					            	// A missing index, x or y child leaves that CurvePoint field
					            	// as constructed, and the point is still added.
					            	for ( int m = 0; m < Pointproperties.getLength(); m++ )
			       	            	{
					            	Node pointproperty = Pointproperties.item( m );
					            	 	if(pointproperty!=null&&pointproperty.getFirstChild()!=null)
						       	            	{
						       		                String pointname = pointproperty.getNodeName();
						       		                	if ( pointname.equalsIgnoreCase( "index" ) )
						       		                {
						       		                	// A non-numeric index or coordinate throws here and
						       		                	// ends the whole parse through the catch below.
						       		                	cp.setindex(Integer.parseInt(pointproperty.getFirstChild().getNodeValue().toString()));
						       		                }
						       		                else if ( pointname.equalsIgnoreCase( "x" ) ) 
						       		                {
						       		                	cp.setx(Double.parseDouble(pointproperty.getFirstChild().getNodeValue()));
						       		                }
						       		                else if ( pointname.equalsIgnoreCase( "y" ) ) 
						       		                {
						       		                	cp.sety(Double.parseDouble(pointproperty.getFirstChild().getNodeValue()));
						       		                }
						       	            	}
					            	} 
			       	            points.add(cp);
					         }
			       	            
					            curve.setpoints(points);
			       	            curveList.add(curve);
		        }
        	}
        }
        catch (Exception e) 
        {
            throw new RuntimeException(e);
        }
        return curveList;
	}
}
