# Stand-in for the platform's API node kernel servers (function, custom prediction, scoring) and their link.
