package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Node;

/**
 * Драйвер XML-canonicalizer'а версии 2001 года с комментариями
 */
public class Canonicalizer20010315WithComments
    extends Canonicalizer{

    final static String URI = Canonicalizer20010315OmitComments.URI + "#WithComments";

    /**
     * Возвращает URI - уникальный идентификатор микро-модели.
     *
     * @return URI - идентификатор.
     */
    public String getURI() {
        return URI;
    }

    /**
     * Вызывает каноникализацию XML-данных в <code>stream</code>.
     *
     * @throws IOException если инфосет не DOM или канонизация не удалась
     */
    public void canonicalize(Infoset info, OutputStream stream) throws IOException {
        if (info.isDOM()) {
            canonicalize(info.getNode(), stream);
        } else {
            throw new IOException("Infoset is not supported SAX for " + URI);
        }
    }

    public Canonicalizer createNewInstance() {
        return new Canonicalizer20010315WithComments();
    }

   private void canonicalize(Node node, OutputStream stream) throws IOException {
        org.apache.xml.security.c14n.implementations.Canonicalizer20010315WithComments impl = new org.apache.xml.security.c14n.implementations.Canonicalizer20010315WithComments();
        stream.write(XmlText.canonicalize(node, impl));
        stream.flush();
        stream.close();
    }
}
