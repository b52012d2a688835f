/*
 * Callbacks a parser drives while walking EBML elements. The parser asks for each ID's type and
 * level, then reports master-element ends and typed values (int, float, string, binary), or hands
 * over the input so the listener can read the content itself.
 */
package app.ebml;

import app.extractor.PeekableInput;

import java.io.IOException;

import app.parsing.EyeContactProfile;

public interface EbmlListener {

    void binaryElement(int id, long contentPosition, long contentSize)
        throws EyeContactProfile;

    int getElementType(int id);

    boolean isLevel1Element(int id);

    void endMasterElement(int id) throws EyeContactProfile;

    void floatElement(int id, double value) throws EyeContactProfile;

    void intElement(int id, long value) throws EyeContactProfile;

    void readElement(int id, int contentSize, PeekableInput input) throws IOException;

    void stringElement(int id, String value) throws EyeContactProfile;

}
