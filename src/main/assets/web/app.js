// The H5 site's API base; the local page server rewrites it to itself and proxies the calls.
window.API_BASE = "https://primary.backend.example/";
