package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class CloudFrontTablesTest {
    @Test
    void cacheBehaviorsShowOneRowEachAndTheDefaultLast() {
        CacheBehaviorTableModel model = new CacheBehaviorTableModel();
        CacheBehavior b = new CacheBehavior();
        b.pathPattern = "images/*";
        b.targetOriginId = "s3-main";
        b.viewerProtocolPolicy = CacheBehavior.ViewerProtocolPolicy.REDIRECT_TO_HTTPS;
        b.forwardQueryString = true;
        b.minTtl = 3600L;
        b.trustedSigners = new String[] { "self", "1234" };
        model.behaviors.add(b);
        model.defaultBehavior.targetOriginId = "web";
        model.defaultBehavior.viewerProtocolPolicy = CacheBehavior.ViewerProtocolPolicy.ALLOW_ALL;
        model.defaultBehavior.trustedSigners = new String[] { "self" };
        JTable table = new JTable(model);
        assertEquals(2, table.getRowCount());
        assertEquals(Arrays.asList("images/*", "s3-main", "Redirect to HTTPS", "Yes", "3600", "self,1234"), row(table, 0));
        assertEquals(Arrays.asList("Default (*)", "web", "Allow All", "No", "", "self"), row(table, 1));
        assertSame(model.defaultBehavior, model.getBehavior(1));
        assertNull(model.getBehavior(2));
        String[] signers = model.getTrustedSigners();
        Arrays.sort(signers);
        assertArrayEquals(new String[] { "1234", "self" }, signers);
    }

    @Test
    void originsShowTypeIdentityPolicyAndPorts() {
        OriginTableModel model = new OriginTableModel();
        CustomOrigin web = new CustomOrigin();
        web.domainName = "www.example.com";
        web.protocolPolicy = CustomOrigin.OriginProtocolPolicy.MATCH_VIEWER;
        web.httpPort = 8080;
        model.addOrigin(web);
        assertNull(model.findS3Origin());
        S3Origin s3 = new S3Origin();
        s3.domainName = "bucket.s3.amazonaws.com";
        s3.id = "s3-main";
        s3.accessIdentity = "origin-access-identity/cloudfront/E123ABC";
        model.addOrigin(s3);
        JTable table = new JTable(model);
        assertEquals(2, table.getRowCount());
        assertEquals(Arrays.asList("www.example.com", "", "Custom Origin", "", "Match viewer", "443", "8080"), row(table, 0));
        assertEquals(Arrays.asList("bucket.s3.amazonaws.com", "s3-main", "S3 Origin", "E123ABC", "", "", ""), row(table, 1));
        assertSame(s3, model.findS3Origin());
    }

    static java.util.List<Object> row(JTable t, int r) {
        Object[] v = new Object[t.getColumnCount()];
        for (int c = 0; c < v.length; c++) {
            v[c] = t.getValueAt(r, c);
        }
        return Arrays.asList(v);
    }
}
