def add(a=0, b=0):
    """Sum of a and b; 0 without arguments."""
    return a + b
