package unnamed;

/** Host names of the Amazon S3 service. */
public final class HostNames {

    private HostNames() {
    }

    /**
     * The website endpoint of a bucket, bucket.s3-website-REGION.amazonaws.com. The region is the bucket's location:
     * none, "US" or "us-standard" is us-east-1, "EU" is eu-west-1.
     */
    public static String websiteEndpoint(String bucket, String regionId) {
        String region = regionId == null ? "" : regionId.trim();
        if (region.isEmpty() || region.equalsIgnoreCase("US") || region.equalsIgnoreCase("us-standard")) {
            region = "us-east-1";
        } else if (region.equalsIgnoreCase("EU")) {
            region = "eu-west-1";
        }
        return BucketUtils.bucketHostName(bucket) + ".s3-website-" + region + ".amazonaws.com";
    }
}
