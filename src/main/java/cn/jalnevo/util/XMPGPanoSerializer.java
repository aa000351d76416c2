/*
 * Builds a GPano panorama XMP packet from an Xmp value and serialises it to bytes. serialize calls
 * createXMP, which builds a fresh DOM tree into the document field, and then passes that tree to
 * writeData. writeData writes the tree as indented XML, without a declaration, into a byte stream.
 * The tree is x:xmpmeta holding rdf:RDF holding one rdf:Description, whose children are the GPano
 * properties in a fixed order. The projection, viewer flag and six size and crop values are always
 * written; each pose and initial-view value is written only when it is not null. The
 * DocumentBuilder is created once per instance and reused, while each call replaces the stored
 * document.
 */
package cn.jalnevo.util;

import cn.jalnevo.ThetaApplication;
import cn.jalnevo.entity.Xmp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMPGPanoSerializer {

    /**
     * Created lazily by the first createXMP call and kept for later calls.
     */
    private DocumentBuilder documentBuilder = null;
    /**
     * Holds the tree from the most recent createXMP; serialize reads it right after building it.
     */
    private Document document = null;

    /**
     * GPanoXMLをbyteデータに変換
     */
    public byte[] serialize(final Xmp xmp) {
        // Stays null when writeData fails, and that null is what the caller receives.
        byte[] result = null;

        createXMP(xmp);

        if (document != null) {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            if (writeData(bos, document)) {
                result = bos.toByteArray();
            }
        }

        return result;
    }

    /**
     * GPanoXMLData作成
     */
    private void createXMP(final Xmp xmp) {

        //DocumentBuilderFactoryのインスタンスを取得し
        //そのインスタンスからDocumentBuilderのインスタンスを取得します
        if (this.documentBuilder == null) {
            try {
                this.documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }

        // A new document on each call, so properties from an earlier Xmp never carry over.
        this.document = this.documentBuilder.newDocument();

        // node：x:xmpmeta
        Element xmpmeta = this.document.createElement("x:xmpmeta");

        // attribute : xmlns:x, x:xmptk
        xmpmeta.setAttribute("xmlns:x", "adobe:ns:meta/");
        // Prefixed names are created with createElement, and the xmlns declarations are ordinary
        // attributes, so the prefixes are written out exactly as given. The toolkit value appends
        // the application's version name, so the output varies between app versions.
        xmpmeta.setAttribute("x:xmptk", "RICOH THETA for Android " + ThetaApplication.getInstance().getVersionName());

        this.document.appendChild(xmpmeta);

        // node : rdf:RDF
        Element rdf = this.document.createElement("rdf:RDF");

        // attribute : xmlns:rdf
        rdf.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");

        xmpmeta.appendChild(rdf);

        // node : rdf:Description
        Element description = this.document.createElement("rdf:Description");

        // attribute : rdf:about
        description.setAttribute("rdf:about", "");

        // attribute : xmlns:GPano
        description.setAttribute("xmlns:GPano", "http://ns.google.com/photos/1.0/panorama/");

        // The GPano namespace is declared on rdf:Description, so every GPano element appended to
        // it below sits in that scope.
        rdf.appendChild(description);

        // node : GPano:ProjectionType
        Element projectionType = this.document.createElement("GPano:ProjectionType");

        // A missing projection type falls back to the equirectangular value, so this element is
        // always written.
        String projectionTypeStr;
        if (xmp.getProjectionType() != null) {
            projectionTypeStr = xmp.getProjectionType().getValue();
        } else {
            projectionTypeStr = Xmp.ProjectionType.EQUIRECTANGULAR.getValue();
        }

        projectionType.appendChild(this.document.createTextNode(projectionTypeStr));

        description.appendChild(projectionType);

        // node : GPano:UsePanoramaViewer
        Element usePanoramaViewer = this.document.createElement("GPano:UsePanoramaViewer");
        String value;
        // Written as capitalised True or False text, not Java's lowercase boolean strings.
        if (xmp.getUsePanoramaViewer()) {
            value = "True";
        } else {
            value = "False";
        }

        usePanoramaViewer.appendChild(this.document.createTextNode(value));

        description.appendChild(usePanoramaViewer);

        // node : GPano:CroppedAreaImageWidthPixels
        Element croppedAreaImageWidthPixels = this.document.createElement("GPano:CroppedAreaImageWidthPixels");

        // The four size values are written as decimal integers, so a width of 5376 becomes the
        // text 5376.
        croppedAreaImageWidthPixels.appendChild(
                this.document.createTextNode(Integer.toString(xmp.getImageWidthPixels())));

        description.appendChild(croppedAreaImageWidthPixels);

        // node : GPano:CroppedAreaImageHeightPixels
        Element croppedAreaImageHeightPixels = this.document.createElement("GPano:CroppedAreaImageHeightPixels");

        croppedAreaImageHeightPixels.appendChild(
                this.document.createTextNode(Integer.toString(xmp.getImageHeightPixels())));

        description.appendChild(croppedAreaImageHeightPixels);

        // node : GPano:FullPanoWidthPixels
        Element fullPanoWidthPixels = this.document.createElement("GPano:FullPanoWidthPixels");

        fullPanoWidthPixels.appendChild(
                this.document.createTextNode(Integer.toString(xmp.getFullWidthPixels())));

        description.appendChild(fullPanoWidthPixels);

        // node : GPano:FullPanoHeightPixels
        Element fullPanoHeightPixels = this.document.createElement("GPano:FullPanoHeightPixels");

        fullPanoHeightPixels.appendChild(
                this.document.createTextNode(Integer.toString(xmp.getFullHeightPixels())));

        description.appendChild(fullPanoHeightPixels);

        // node : GPano:CroppedAreaLeftPixels
        Element croppedAreaLeftPixels = this.document.createElement("GPano:CroppedAreaLeftPixels");

        // The left and top offsets go through String.valueOf, which prints whatever numeric type
        // those getters return.
        croppedAreaLeftPixels.appendChild(
                this.document.createTextNode(String.valueOf(xmp.getCroppedAreaLeftPixels())));

        description.appendChild(croppedAreaLeftPixels);

        // node : GPano:CroppedAreaTopPixels
        Element croppedAreaTopPixels = this.document.createElement("GPano:CroppedAreaTopPixels");

        croppedAreaTopPixels.appendChild(
                this.document.createTextNode(String.valueOf(xmp.getCroppedAreaTopPixels())));

        description.appendChild(croppedAreaTopPixels);

        // Pose and initial-view values are boxed and optional. A null getter omits its element
        // entirely rather than writing an empty or zero one. A present value is unboxed and
        // printed by Double.toString, so 90 becomes 90.0.
        if (xmp.getHeadingDegrees() != null) {
            // node : GPano:PoseHeadingDegrees
            Element poseHeadingDegrees = this.document.createElement("GPano:PoseHeadingDegrees");

            poseHeadingDegrees.appendChild(
                    this.document.createTextNode(Double.toString(xmp.getHeadingDegrees())));

            description.appendChild(poseHeadingDegrees);
        }

        if (xmp.getPitchDegrees() != null) {
            // node : GPano:PosePitchDegrees
            Element pitchDegrees = this.document.createElement("GPano:PosePitchDegrees");

            pitchDegrees.appendChild(
                    this.document.createTextNode(Double.toString(xmp.getPitchDegrees())));

            description.appendChild(pitchDegrees);
        }

        if (xmp.getRollDegrees() != null) {
            // node : GPano:PoseRollDegrees
            Element rollDegrees = this.document.createElement("GPano:PoseRollDegrees");

            rollDegrees.appendChild(
                    this.document.createTextNode(Double.toString(xmp.getRollDegrees())));

            description.appendChild(rollDegrees);
        }

        if (xmp.getInitialHeadingDegrees() != null) {
            // node : GPano:InitialViewHeadingDegrees
            Element initialViewHeadinfDegrees = this.document.createElement("GPano:InitialViewHeadingDegrees");

            initialViewHeadinfDegrees.appendChild(
                    this.document.createTextNode(Double.toString(xmp.getInitialHeadingDegrees())));

            description.appendChild(initialViewHeadinfDegrees);
        }

        if (xmp.getInitialPitchDegrees() != null) {
            // node : GPano:InitialViewPitchDegrees
            Element initialViewPitchDegrees = this.document.createElement("GPano:InitialViewPitchDegrees");

            initialViewPitchDegrees.appendChild(
                    this.document.createTextNode(Double.toString(xmp.getInitialPitchDegrees())));

            description.appendChild(initialViewPitchDegrees);
        }

        if (xmp.getInitialRollDegrees() != null) {
            // node : GPano:InitialViewRollDegrees
            Element initialViewRollDegrees = this.document.createElement("GPano:InitialViewRollDegrees");

            initialViewRollDegrees.appendChild(
                    this.document.createTextNode(Double.toString(xmp.getInitialRollDegrees())));

            description.appendChild(initialViewRollDegrees);
        }

        if (xmp.getInitialFOVDegrees() != null) {
            // node : GPano:InitialHorizontalFOVDegrees
            Element initialHorizontalFOVDegrees = this.document.createElement("GPano:InitialHorizontalFOVDegrees");

            initialHorizontalFOVDegrees.appendChild(
                    this.document.createTextNode(Double.toString(xmp.getInitialFOVDegrees())));

            description.appendChild(initialHorizontalFOVDegrees);
        }

        // Dolly is the last optional element, so when it is set it always ends the Description.
        if (xmp.getInitialDolly() != null) {
            // node : GPano:InitialCameraDolly
            Element initialCameraDolly = this.document.createElement("GPano:InitialCameraDolly");
            initialCameraDolly.appendChild(
                    this.document.createTextNode(Double.toString(xmp.getInitialDolly())));
            description.appendChild(initialCameraDolly);
        }
    }

    /**
     * Writes the document as XML to the given stream.
     *
     * @param xmpdata output stream
     * @param document document to write
     *
     * @return true:成功,false:失敗
     */
    private boolean writeData(final OutputStream xmpdata, final Document document) {

        // Returns false and prints the stack trace when no Transformer can be made or the
        // transform fails. serialize then returns null.
        boolean response = false;

        Transformer transformer;

        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
            return response;
        }

        // Omitting the declaration drops the leading <?xml ...?> line, so the bytes begin directly
        // with the x:xmpmeta element; INDENT only adds whitespace between elements.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        try {
            // When called from serialize the stream is a ByteArrayOutputStream, so nothing needs
            // flushing or closing before toByteArray.
            transformer.transform(new DOMSource(document), new StreamResult(xmpdata));
            // Set only after the whole tree is written; a failure partway leaves it false, and
            // serialize then discards the partial bytes.
            response = true;
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        return response;
    }
}
